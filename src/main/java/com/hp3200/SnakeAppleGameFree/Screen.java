/*
 * A SurfaceView that runs a snake game on a 20 by 20 grid, drawing every frame on its own thread
 * and moving through pages: logo, sound choice, title, level, ready/go, game, clear and over. The
 * run loop calls doDraw about every 20 ms, but doDraw draws and advances state only on every
 * speed-th call, so speed sets the pace of each page. onTouchEvent runs on the UI thread and
 * changes page, level and direction, which the drawing thread reads with no locking. A cell is an
 * index row*W+col; field holds what is in each cell, and snake lists cells from the head at 0 to
 * the tail at length-1.
 */
package com.hp3200.SnakeAppleGameFree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Random;

public class Screen extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * OFF and ON are the values used by sound, keyOff and ending.
	 */
	public static final int OFF = 0;
	public static final int ON = 1;
	public static final int STOP = 0;
	public static final int PLAY = 1;
	/**
	 * Direction codes index MOVE, so they must stay 1 to 4.
	 */
	public static final int LEFT = 1;
	public static final int UP = 2;
	public static final int RIGHT = 3;
	public static final int DOWN = 4;

	/**
	 * N must equal W*H, because every grid array is sized N and setup and newApple walk cells 0 to
	 * N-1.
	 */
	public static final int W = 20;
	public static final int H = 20;
	public static final int N = 400;
	public static final int APPLE_N = 2;
	/**
	 * Maps an apple number to its slot in apple[]; each entry equals its own index.
	 */
	public static final int[] APPLE = {0,1,2,3,4,5,6,7,8,9};
	/**
	 * Cell offset for one step in each direction; for example UP from cell 210 gives 210-20=190,
	 * one row higher.
	 */
	public static final int[] MOVE = {0,-1,-W,1,W};

	public static final String[] LEVEL_TITLE = {"","Level C","Level B","Level A","Level S"}; 
	
	/**
	 * Field markers sit above the apple numbers 0 to APPLE_N-1, so GAME can test field[move] <
	 * APPLE_N to detect an apple.
	 */
	public static final int BLANK = 11;
	public static final int WALL = 12;
	public static final int SNAKE = 13;

	/**
	 * Values for page; doDraw and onTouchEvent both switch on it.
	 */
	public static final int LOGO = 0;
	public static final int SOUND = 1;
	public static final int TITLE = 2;
	public static final int LEVEL = 3;
	public static final int READY_GO = 4;
	public static final int GAME = 5;	
	public static final int OVER = 6;
	public static final int CLEAR = 7;
	public static final int PAUSE = 8;
	public static final int ENDING = 9;

	private int sound;
	private int page;
	/**
	 * Frame counter within the current page, reset to 0 on most page changes.
	 */
	private int stage;

	/**
	 * Cycles from 0 to speed-1; doDraw acts only when it wraps to 0.
	 */
	private int count;
	private int speed;

	private int padX;
	private int padY;
	private int ending;
	/**
	 * While ON, taps on the CLEAR page are ignored until the explosion has almost reached the
	 * tail.
	 */
	private int keyOff;

	private int level;
	private int clearLength;

	private int length;
	private int direction;
	/**
	 * Time of the last wake-up in await, used to keep a steady frame period.
	 */
	private long clock;

	private int[] snake;
	private int[] apple;
	private int[] field;
	private int[] blank;
	/**
	 * Explosion age per snake segment on the CLEAR page: 0 is intact, 1 is just hit, and the value
	 * grows by one each tick after that.
	 */
	private int[] snakeBom;

	private SurfaceHolder holder;
	private Bitmap 
		imgFront, imgLogo, imgBase, imgSound, imgSoundBase, imgTitle, imgTitleBase, imgLevel, imgLevelBase,
		imgSnake, imgApple, imgReady, imgGo, imgEat, imgEnd, imgOver, imgClearLength, imgClearLevel, imgClear;
	private	Canvas canvas;
	/**
	 * The drawing thread loops while this is non-null; volatile makes the null written in
	 * surfaceDestroyed visible to that loop.
	 */
	private volatile Thread thread;
	private Paint 
		paint, paintTextMedium, paintTextSmall, paintSnake, paintFront, paintBase, paintTitleBase;

	private Random rnd;
	private Resources res;
	private MediaPlayer 
		oggBGM, oggSelect, oggEat, oggTurn[], oggGameclear, oggGameover, oggBom, oggOver;

	// Cells the snake runs through on the title screen
	public static final int[] TITLE_ACTION = {  286, 287, 288, 289, 290, 291, 292, 293, 273, 
												253, 233, 213, 193, 173, 174, 175, 195, 215,  
												235, 255, 275, 295, 296, 297, 298, 281, 282, 
												283, 284, 285 };
	
	/**
	 * Loads every bitmap and sound once and registers for surface callbacks; no drawing starts
	 * until surfaceChanged.
	 */
	public Screen(Context context) {
		super(context);

		paint = new Paint();
		paintTextMedium = new Paint();
		paintTextSmall = new Paint();
		paintSnake = new Paint();
		paintFront = new Paint();
		paintBase = new Paint();
		paintTitleBase = new Paint();

		page = LOGO;
		stage = -1;
		keyOff = OFF;
		ending = OFF;

		speed = 5;

		snake = new int[N];
		apple = new int[APPLE_N];
		field = new int[N];
		blank = new int[N];
		snakeBom = new int[N];
		
		rnd = new Random();

		res = getContext().getResources();

		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);

		paint.setAntiAlias(true);
		paintSnake.setAlpha(255);
		paintTextMedium.setTextSize(24f);
		paintTextMedium.setARGB(255, 36, 36, 36);
		paintTextMedium.setAntiAlias(true);

		paintTextSmall.setTextSize(16f);
		paintTextSmall.setARGB(255, 36, 36, 36);
		paintTextSmall.setAntiAlias(true);

		paintFront.setAlpha(64);
		paintBase.setAlpha(128);
		paintTitleBase.setAlpha(192);

		imgFront = BitmapFactory.decodeResource(res, R.drawable.front);
		imgLogo = BitmapFactory.decodeResource(res, R.drawable.hp3200);
		imgBase = BitmapFactory.decodeResource(res, R.drawable.base);
		imgSoundBase = BitmapFactory.decodeResource(res, R.drawable.soundbase);
		imgSound = BitmapFactory.decodeResource(res, R.drawable.sound);
		imgTitleBase = BitmapFactory.decodeResource(res, R.drawable.titlebase);
		imgTitle = BitmapFactory.decodeResource(res, R.drawable.title);
		imgLevelBase = BitmapFactory.decodeResource(res, R.drawable.levelbase);
		imgLevel = BitmapFactory.decodeResource(res, R.drawable.level);
		imgSnake = BitmapFactory.decodeResource(res, R.drawable.snake);
		imgApple = BitmapFactory.decodeResource(res, R.drawable.apple);
		imgReady = BitmapFactory.decodeResource(res, R.drawable.ready);
		imgGo = BitmapFactory.decodeResource(res, R.drawable.go);
		imgEat = BitmapFactory.decodeResource(res, R.drawable.eat);
		imgEnd = BitmapFactory.decodeResource(res, R.drawable.end);
		imgOver = BitmapFactory.decodeResource(res, R.drawable.gameover);
		imgClearLength = BitmapFactory.decodeResource(res, R.drawable.clearlength);
		imgClearLevel = BitmapFactory.decodeResource(res, R.drawable.clearlevel);
		imgClear = BitmapFactory.decodeResource(res, R.drawable.clear);
		BitmapFactory.decodeResource(res, R.drawable.theend);

		oggBGM = new MediaPlayer();
		oggSelect = new MediaPlayer();
		oggEat = new MediaPlayer();

		// Three separate players for the turn sound, so quick turns can overlap; a random one is
		// used per turn.
		oggTurn = new MediaPlayer[3];
		oggTurn[0] = new MediaPlayer();
		oggTurn[1] = new MediaPlayer();
		oggTurn[2] = new MediaPlayer();

		oggGameclear = new MediaPlayer();
		oggGameover = new MediaPlayer();
		oggBom = new MediaPlayer();
		oggOver = new MediaPlayer();

		// MediaPlayer.create returns a player that is already prepared, so soundPlay can start it
		// at once.
		oggBGM = MediaPlayer.create(context, R.raw.bgm);
		oggSelect = MediaPlayer.create(context, R.raw.select);
		oggEat = MediaPlayer.create(context, R.raw.eat);
		oggTurn[0] = MediaPlayer.create(context, R.raw.turn);
		oggTurn[1] = MediaPlayer.create(context, R.raw.turn);
		oggTurn[2] = MediaPlayer.create(context, R.raw.turn);
		oggGameclear = MediaPlayer.create(context, R.raw.gameclear);
		oggGameover = MediaPlayer.create(context, R.raw.gameover);
		oggBom = MediaPlayer.create(context, R.raw.bom);
		oggOver = MediaPlayer.create(context, R.raw.over);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * The drawing thread starts on the first surface change; surfaceDestroyed clears thread and
	 * waits for run to end, so no frame is drawn on a destroyed surface.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(thread == null){
			thread = new Thread(this);
			thread.start();      
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing thread first ends the run loop; join then blocks until the last frame is
		// posted.
		Thread drawing = thread;
		thread = null;
		try {
			drawing.join();
		} catch(InterruptedException e) { }
		soundStop(oggBGM);
	}

	public void run() {
		// Ends after the current frame once surfaceDestroyed sets thread to null.
		while(thread != null) {
			doDraw();
			await(20);
		}      
	}

	@Override
	public boolean onTouchEvent(MotionEvent motion) {
		padX = (int)motion.getX();
		padY = (int)motion.getY();
		
		// Touches change state only; all drawing happens on the drawing thread.
		switch (page) {
		case LOGO:
			break;
		case SOUND:
			if(motion.getAction() == MotionEvent.ACTION_DOWN) {
				if(48 < padX && padX < 282 && 96 < padY && padY < 160){
					sound = ON;
					page = TITLE;
					soundPlay(oggSelect);
					soundPlay(oggBGM);
					// Seeds a six-cell snake at cells 286 down to 281, so the title animation has
					// a body to shift.
					for(int i = 0; i < 6; i++){
						snake[i] = 286 - i;
					}
				}
				if(48 < padX && padX < 282 && 192 < padY && padY < 256){
					sound = OFF;
					page = TITLE;
					for(int i = 0; i < 6; i++){
						snake[i] = 286 - i;
					}
				}
			}
			break;
		case TITLE:
			if(motion.getAction() == MotionEvent.ACTION_DOWN) {
				stage = 0;
				page = LEVEL;
				soundPlay(oggSelect);
			}
			break;
		case LEVEL:
			if(motion.getAction() == MotionEvent.ACTION_DOWN) {
				// Only a tap inside the box x 177 to 281, y 97 to 159 sets a level here (level 2:
				// speed 8, target length 80); any other tap leaves level 0, and the page stays the
				// same.
				level = 0;
				if(176 < padX && padX < 282 && 96 < padY && padY < 160){level = 2;}
				if(level == 1){speed = 16; clearLength = 30;}
				if(level == 2){speed = 8; clearLength = 80;}
				if(level == 3){speed = 10; clearLength = 120;}
				if(level == 4){speed = 2; clearLength = 150;}
				if(level > 0){
					soundPlay(oggSelect);
					page = READY_GO; 
					stage = 0;
				}
			}
			break;
		case READY_GO:
			break;
		case GAME:
			if(motion.getAction() != MotionEvent.ACTION_DOWN && motion.getAction() != MotionEvent.ACTION_MOVE ){break;}
			int key=0;
			// Direction pad: circle of radius 100 around (240, 400), split along its diagonals
			if ((padX-240) * (padX-240) + (padY-400) * (padY-400) < 10000) {
				// The lines y = x+160 and y = -x+640 cross at the centre (240, 400) and split the
				// pad into four quarters; for example, a tap at (240, 320) is under both lines, so
				// it gives UP.
				if (padY < padX+160 && padY < -padX+640) { key = UP; }
				if (padY < padX+160 && padY > -padX+640) { key = RIGHT; }
				if (padY > padX+160 && padY > -padX+640) { key = DOWN; }
				if (padY > padX+160 && padY < -padX+640) { key = LEFT; }
			}
			// Rejects a turn that would step the head onto the second segment, so the snake cannot
			// reverse into itself.
			if(key != 0 && direction != key && snake[0] + MOVE[key] != snake[1]){
				direction = key;
				soundPlay(oggTurn[rnd.nextInt(3)]);
			}
			break;
		case OVER:
			if(motion.getAction() == MotionEvent.ACTION_DOWN) {
				stage = 0;
				page = TITLE;
				if(ending == ON){
				}else{
					soundPlay(oggBGM);
				}
			}
			break;
		case CLEAR:
			if(motion.getAction() == MotionEvent.ACTION_DOWN) {
				// The tap counts only once the clear explosion has released keyOff.
				if(keyOff== OFF){ 
					if(level == 3){
						page = ENDING;
						soundPlay(oggSelect);
					}else{						
						page = TITLE;
						soundPlay(oggSelect);
						if(ending == ON){
						}else{
							soundPlay(oggBGM);
						}
					}
				}
			}
			break;
		case PAUSE:
			if(motion.getAction() == MotionEvent.ACTION_DOWN) {
				page = TITLE;
				soundPlay(oggSelect);
			}
			break;
		case ENDING:
			break;
		}
		return true;
	}

	public void doDraw(){ 
		// With the 20 ms run loop, speed 8 gives roughly one step every 160 ms.
		count = (count + 1) % speed;
		if(count==0){
			canvas = holder.lockCanvas();
			switch(page){
			case LOGO:
				// stage starts at -1, so stages 0 to 4 show grey, 5 to 24 show the logo, 25 to 29
				// show dark, and at 30 the page moves to SOUND.
				stage += 1;
				if(stage < 5){
					canvas.drawARGB(255, 179, 179, 179);
				}else
				if(stage < 25){
					canvas.drawARGB(255, 179, 179, 179);
					canvas.drawBitmap(imgLogo, 96, 192, paint);
				}else
				if(stage < 30){
					canvas.drawARGB(255, 36, 36, 36);
				}else{
					stage = 0;
					page = SOUND;
				}
				break;
			case SOUND:
				canvas.drawARGB(255, 36, 36, 36);
				canvas.drawBitmap(imgBase, 0, 0, paint);
				canvas.drawBitmap(imgSoundBase, 0, 0, paintBase);
				canvas.drawBitmap(imgSound, 0, 0, paint);
				break;
			case TITLE:
				stage += 1;
				// Shifts the body back by one, and the head follows the 30-cell TITLE_ACTION loop.
				for(int i = 5; i > 0; i--){
					snake[i] = snake[i-1];
				}
				snake[0] = TITLE_ACTION[stage % 30];
				canvas.drawARGB(255, 36, 36, 36);
				canvas.drawBitmap(imgBase, 0, 0, paint);
				for(int i = 0; i < 6; i++){
					canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16, paint);
				}
				canvas.drawBitmap(imgTitleBase, 0, 0, paintTitleBase);
				canvas.drawBitmap(imgTitle, 0, 0, paint);							
				break;
			case LEVEL:
				canvas.drawARGB(255, 36, 36, 36);
				canvas.drawBitmap(imgBase, 0, 0, paint);
				canvas.drawBitmap(imgLevelBase, 0, 0, paintBase);
				canvas.drawBitmap(imgLevel, 0, 0, paint);							
				break;
			case READY_GO:
				// setup rebuilds the board on every tick of this page, so GAME starts from the
				// board built on the last tick.
				setup();
				// Stages 1 to 4 show Ready, 5 to 9 show Go, and at 10 play begins.
				stage += 1;
				if(stage < 5){
					canvas.drawARGB(255, 36, 36, 36);
					canvas.drawBitmap(imgBase, 0, 0, paint);
					for(int i=0; i < length; i++){
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16, paint);
					}
					for(int i=0; i < APPLE_N; i++ ){
						canvas.drawBitmap(imgApple, (apple[APPLE[i]] % W) * 16, apple[APPLE[i]] / W * 16, paint);
					}
					canvas.drawText( LEVEL_TITLE[level], 32 , 384, paintTextMedium);
					// Draws the length one digit at a time at x 32, 48 and 64; for example, 123
					// gives "1", "2" and "3".
					if(length >= 100){canvas.drawText("" + length / 100 % 10, 32 , 448, paintTextMedium);}
					if(length >= 10 ){canvas.drawText("" + length / 10 % 10, 48 , 448, paintTextMedium);}
					canvas.drawText("" + length % 10, 64 , 448, paintTextMedium);
					canvas.drawText("/" + clearLength, 96 , 448, paintTextSmall);
					canvas.drawBitmap(imgReady, 0, 128, paint);
				}else
				if(stage < 10){
					canvas.drawARGB(255, 36, 36, 36);
					canvas.drawBitmap(imgBase, 0, 0, paint);
					for(int i = 0; i < length; i++){
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16, paint);
					}
					for(int i = 0; i < APPLE_N; i++ ){
						canvas.drawBitmap(imgApple, (apple[APPLE[i]] % W) * 16, apple[APPLE[i]] / W * 16, paint);
					}
					canvas.drawText(LEVEL_TITLE[level], 32 , 384, paintTextMedium);
					if(length >= 100){canvas.drawText("" + length / 100 % 10, 32 , 448, paintTextMedium);}
					if(length >= 10 ){canvas.drawText("" + length / 10 % 10, 48 , 448, paintTextMedium);}
					canvas.drawText("" + length % 10, 64 , 448, paintTextMedium);
					canvas.drawText("/" + clearLength, 96 , 448, paintTextSmall);
					canvas.drawBitmap(imgGo, 0, 128, paint);
				}else{
					canvas.drawARGB(255, 36, 36, 36);
					canvas.drawBitmap(imgBase, 0, 0, paint);
					for(int i=0; i < length; i++){
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16, paint);
					}
					for(int i=0; i < APPLE_N; i++ ){
						canvas.drawBitmap(imgApple, (apple[APPLE[i]] % W) * 16, apple[APPLE[i]] / W * 16, paint);
					}
					canvas.drawText(LEVEL_TITLE[level], 32 , 384, paintTextMedium);
					if(length >= 100){canvas.drawText("" + length / 100 % 10, 32 , 448, paintTextMedium);}
					if(length >= 10 ){canvas.drawText("" + length / 10 % 10, 48 , 448, paintTextMedium);}
					canvas.drawText("" + length % 10, 64 , 448, paintTextMedium);
					canvas.drawText("/" + clearLength, 96 , 448, paintTextSmall);
					stage = 0;
					page = GAME;
				}							
				break;
			case GAME:
				canvas.drawARGB(255, 36, 36, 36);
				canvas.drawBitmap(imgBase, 0, 0, paint);
				int eating=0;
				// Walls ring the border, so a head inside the grid always has a target cell within
				// 0 to N-1.
				int move=snake[0] + MOVE[direction];
				// On a blocked cell, waits 100 ms and checks again with the direction as it is
				// then, giving a late turn from the touch thread a chance; if the second check
				// passes, the snake does not move on this tick.
				if(field[move] == WALL || field[move] == SNAKE){
					await(100);
					move = snake[0] + MOVE[direction];
					if(field[move] == WALL || field[move] == SNAKE){
						soundStop(oggBGM);
						stage = 0;
						page = OVER;
					}
				}else
				if(field[move] < APPLE_N){
					// Shifts the whole body, including index length, so the tail stays where it is
					// and the snake grows by one.
					for(int i = length; i > 0; i--){
						snake[i] = snake[i-1];
					}
					snake[0] = move;
					length += 1;
					eating=1;
					soundPlay(oggEat);
					// Reaching the target starts the explosion at the head and locks taps;
					// otherwise the eaten apple number is placed again on a random blank cell.
					if(length == clearLength){
						keyOff = ON;
						speed = 5;
						snakeBom[0] = 1;
						soundStop(oggBGM);
						soundPlay(oggGameclear);
						page = CLEAR;
						await(500);
					} else {
						newApple(APPLE[field[move]]);
						field[snake[0]] = SNAKE;
					}
				} else {
					// Frees the tail cell before the body shifts, so the move keeps field in step
					// with snake.
					field[snake[length-1]] = BLANK;
					for(int i=length - 1; i > 0; i--){
						snake[i] = snake[i-1];
					}
					snake[0] = move;
					field[snake[0]] = SNAKE;
				}
				canvas.drawBitmap(imgBase, 0, 0, paint);
				for(int i=0; i < length; i++){
					// Fades 2 alpha per segment for the first 64 segments; segment 10 gets 235,
					// and segments from 64 on get 128.
					if(i < 64){ paintSnake.setAlpha( 255 - i * 2 ); }else{ paintSnake.setAlpha(128); }
					canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / H * 16, paintSnake);
				}
				if(eating == 1){canvas.drawBitmap(imgEat, (snake[0] % W) * 16, snake[0] / H * 16, paint);}
				for(int i=0; i < APPLE_N; i++ ){
					canvas.drawBitmap(imgApple, (apple[APPLE[i]] % W) * 16, apple[APPLE[i]] / W * 16, paint);
				}
				canvas.drawText( LEVEL_TITLE[level], 32 , 384, paintTextMedium);
				if(length >= 100){canvas.drawText("" + length / 100 % 10, 32 , 448, paintTextMedium);}
				if(length >= 10 ){canvas.drawText("" + length / 10 % 10, 48 , 448, paintTextMedium);}
				canvas.drawText("" + length % 10, 64 , 448, paintTextMedium);
				canvas.drawText("/" + clearLength, 96 , 448, paintTextSmall);
				break;
			case CLEAR:
				// Walks from tail to head, so a segment lit this tick (set to 1 at i+1) is not
				// aged until the next tick; for example, [1,0,0] becomes [2,1,0], and the wave
				// moves one segment per tick.
				for(int i = length - 1; i >= 0 ; i--){
					if( snakeBom[i] > 0 ){
						snakeBom[i] += 1;
					}
					if( snakeBom[i] == 2 ){
						if(i + 1 < length){
							snakeBom[i + 1] = 1;
						}
					}
				}
				// Taps unlock once the wave reaches the third segment from the tail.
				if(snakeBom[length - 3] > 0){
					keyOff = OFF;
				}
				canvas.drawARGB(255, 36, 36, 36);
				canvas.drawBitmap(imgBase, 0, 0, paint);
				for(int i=0; i < length; i++){
					if(snakeBom[i] == 0){
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16, paint);
						soundPlay(oggBom);
					}else
					if(snakeBom[i] == 1){
						canvas.drawBitmap(imgEat, (snake[i] % W) * 16, snake[i] / W * 16, paint);
					}else{
						// Alpha drops 16 per age step and is 0 from age 15 on; four copies fly out
						// 16*(age-1) pixels left, right, down and up, so age 3 gives alpha 207 and
						// offset 32.
						if(238 - snakeBom[i] * 16 >= 0){
							paintSnake.setAlpha(255 - snakeBom[i] * 16);
						}else{
							paintSnake.setAlpha(0);							
						}
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16 - 16*(snakeBom[i]-1), snake[i] / W * 16, paintSnake);
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16 + 16*(snakeBom[i]-1), snake[i] / W * 16, paintSnake);
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16 + 16*(snakeBom[i]-1), paintSnake);
						canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16 - 16*(snakeBom[i]-1), paintSnake);
					}
				}
				if(keyOff == OFF){ canvas.drawBitmap(imgClearLevel, 0, 320, paint); } else { canvas.drawBitmap(imgClearLength, 0, 320, paint); }
				canvas.drawText(LEVEL_TITLE[level] , 32 , 384, paintTextMedium);
				if(length >= 100){canvas.drawText("" + length / 100 % 10, 32 , 448, paintTextMedium);}
				if(length >= 10 ){canvas.drawText("" + length / 10 % 10, 48 , 448, paintTextMedium);}
				canvas.drawText("" + length % 10, 64 , 448, paintTextMedium);
				canvas.drawText("/" + clearLength, 96 , 448, paintTextSmall);
				if(keyOff == OFF){ canvas.drawBitmap(imgClear, 0, 128, paint); }
				break;
			case OVER:
				// stage 0 plays the game-over sounds once; later ticks only redraw.
				if(stage == 0){
					soundPlay(oggOver);
					soundPlay(oggGameover);
					stage += 1;
				}
				canvas.drawARGB(255, 36, 36, 36);
				canvas.drawBitmap(imgBase, 0, 0, paint);
				// The end marker is drawn 32 pixels up and left of the head tile.
				canvas.drawBitmap(imgEnd, (snake[0] % W) * 16 - 32, snake[0] / W * 16 - 32, paint);
				for(int i=0; i < length; i++){
					canvas.drawBitmap(imgSnake, (snake[i] % W) * 16, snake[i] / W * 16, paint);
				}
				for(int i=0; i < APPLE_N; i++ ){
					canvas.drawBitmap(imgApple, (apple[APPLE[i]] % W) * 16, apple[APPLE[i]] / W * 16, paint);
				}
				canvas.drawText( LEVEL_TITLE[level], 32 , 384, paintTextMedium);
				if(length >= 100){canvas.drawText("" + length / 100 % 10, 32 , 448, paintTextMedium);}
				if(length >= 10 ){canvas.drawText("" + length / 10 % 10, 48 , 448, paintTextMedium);}
				canvas.drawText("" + length % 10, 64 , 448, paintTextMedium);
				canvas.drawText("/" + clearLength, 96 , 448, paintTextSmall);
				canvas.drawBitmap(imgOver, 0, 128, paint);
				break;
			case PAUSE:
				break;
			}
			// A translucent front overlay at alpha 64 goes over every frame that is drawn.
			canvas.drawBitmap(imgFront, 0, 0, paintFront);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Sleeps for msec minus the time spent since the last wake-up; for example, last wake 1000,
	 * now 1005 and msec 20 give a 15 ms sleep, and a negative result skips the sleep.
	 */
	public void await(int msec) {
		try {
			clock += ( msec - System.currentTimeMillis() );
			if(clock > 0){ Thread.sleep(clock); }
			clock = System.currentTimeMillis();
		} catch(InterruptedException e) { }
	}

	/**
	 * A stopped MediaPlayer must be prepared again before it can restart, so the player is
	 * prepared again right after stopping; an IOException leaves it unprepared.
	 */
	public void soundStop(MediaPlayer ogg){
		ogg.stop();
		try {
			ogg.prepare();
		} catch (IOException e) {
		}
	}

	public void soundPlay(MediaPlayer ogg){
		// Does nothing when sound is OFF; seekTo(0) makes a replay start from the beginning.
		if(sound == ON){
			ogg.seekTo(0);
			ogg.start();
		}
	}

	/**
	 * Collects every BLANK cell into blank[], picks one at random, and writes the apple number
	 * into both apple[x] and field; GAME reads that number back from field. Needs at least one
	 * blank cell, since Random.nextInt(0) throws IllegalArgumentException.
	 */
	public void newApple(int x){
		int count = 0;
		for(int i = 0; i < N; i++){
			if(field[i] == BLANK){
				blank[count] = i;
				count++;
			}
		}
		int pos = blank[rnd.nextInt(count)];
		apple[x] = pos;
		field[pos] = x;
	}

	public void setup(){
		for(int i = 0; i < N; i++){
			// Cells in column 0 or 19 or row 0 or 19 become walls, and the rest become blank.
			if(i % W == 0 || i % W == W - 1 || i / W == 0 || i / W == H - 1){
				field[i] = WALL;
			} else {
				field[i] = BLANK;
			}
		}
		// Cell 210 is row 10, column 10, and the snake starts there heading up with length 1.
		snake[0] = 210;
		field[snake[0]] = SNAKE;
		length = 1;
		direction = UP;
		for(int i = 0; i < APPLE_N; i++ ){
			newApple(APPLE[i]);
		}
		for(int i = 0; i < N; i++){
			snakeBom[i]= 0;
		}
		// Resetting count makes the first GAME step wait a full speed cycle.
		count = 0;
	}
}
