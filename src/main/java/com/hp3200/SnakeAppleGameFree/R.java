package com.hp3200.SnakeAppleGameFree;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int apple=0x7f020000;
        public static final int base=0x7f020001;
        public static final int clear=0x7f020002;
        public static final int clearlength=0x7f020003;
        public static final int clearlevel=0x7f020004;
        public static final int eat=0x7f020005;
        public static final int end=0x7f020006;
        public static final int front=0x7f020007;
        public static final int gameover=0x7f020008;
        public static final int go=0x7f020009;
        public static final int hp3200=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int level=0x7f02000c;
        public static final int levelbase=0x7f02000d;
        public static final int ready=0x7f02000e;
        public static final int snake=0x7f02000f;
        public static final int sound=0x7f020010;
        public static final int soundbase=0x7f020011;
        public static final int theend=0x7f020012;
        public static final int title=0x7f020013;
        public static final int titlebase=0x7f020014;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bgm=0x7f040000;
        public static final int bom=0x7f040001;
        public static final int eat=0x7f040002;
        public static final int gameclear=0x7f040003;
        public static final int gameover=0x7f040004;
        public static final int over=0x7f040005;
        public static final int select=0x7f040006;
        public static final int turn=0x7f040007;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
