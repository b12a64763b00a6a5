package com.hp3200.SnakeAppleGameFree;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher Activity: it shows a Screen, which runs the whole game.
 */
public class GameActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Screen(this));
	}
}
