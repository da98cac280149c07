package jp.welmerex.sdk;

public final class R {
    public static final class attr {
        public static final int baseTextColor=0x7f03003b;
        public static final int lyricsMode=0x7f0300c6;
        public static final int overTextColor=0x7f0300d1;
        public static final int autoFit=0x7f0300d2;
        public static final int hardwareAccelerated=0x7f0300d3;
        public static final int lineHeight=0x7f0300d4;
        public static final int linePadding=0x7f0300d5;
        public static final int linePaddingBottom=0x7f0300d6;
        public static final int linePaddingLeft=0x7f0300d7;
        public static final int linePaddingRight=0x7f0300d8;
        public static final int linePaddingTop=0x7f0300d9;
    }
    public static final class id {
        public static final int auto=0x7f080033;
        public static final int lsy=0x7f0800b6;
        public static final int txt=0x7f08019d;
        public static final int wsy=0x7f0801b4;
    }
    public static final class styleable {
        /** Attributes that can be used with a SpLyricsView.
           @see #SpLyricsView_android_gravity
           @see #SpLyricsView_android_shadowColor
           @see #SpLyricsView_android_shadowDx
           @see #SpLyricsView_android_shadowDy
           @see #SpLyricsView_android_shadowRadius
           @see #SpLyricsView_android_textSize
           @see #SpLyricsView_android_textStyle
           @see #SpLyricsView_android_typeface
           @see #SpLyricsView_baseTextColor
           @see #SpLyricsView_lyricsMode
           @see #SpLyricsView_overTextColor
           @see #SpLyricsView_autoFit
           @see #SpLyricsView_hardwareAccelerated
           @see #SpLyricsView_lineHeight
           @see #SpLyricsView_linePadding
           @see #SpLyricsView_linePaddingBottom
           @see #SpLyricsView_linePaddingLeft
           @see #SpLyricsView_linePaddingRight
           @see #SpLyricsView_linePaddingTop
         */
        public static final int[] SpLyricsView = {
            0x01010095, 0x01010096, 0x01010097, 0x010100af,
            0x01010161, 0x01010162, 0x01010163, 0x01010164,
            0x7f03003b, 0x7f0300c6, 0x7f0300d1, 0x7f0300d2,
            0x7f0300d3, 0x7f0300d4, 0x7f0300d5, 0x7f0300d6,
            0x7f0300d7, 0x7f0300d8, 0x7f0300d9
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#gravity}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_gravity = 3;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowColor}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_shadowColor = 4;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowDx}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_shadowDx = 5;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowDy}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_shadowDy = 6;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#shadowRadius}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_shadowRadius = 7;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textSize}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_textSize = 0;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#textStyle}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_textStyle = 2;
        /**
          <p>This symbol is the offset where the {@link android.R.attr#typeface}
          attribute's value can be found in the {@link #SpLyricsView} array.
         */
        public static final int SpLyricsView_android_typeface = 1;
        /**
		  * @attr name jp.welmerex.sdk:baseTextColor
		  */
        public static final int SpLyricsView_baseTextColor = 8;
        /**
		  * @attr name jp.welmerex.sdk:lyricsMode
		  */
        public static final int SpLyricsView_lyricsMode = 9;
        /**
		  * @attr name jp.welmerex.sdk:overTextColor
		  */
        public static final int SpLyricsView_overTextColor = 10;
        /**
		  * @attr name jp.welmerex.sdk:autoFit
		  */
        public static final int SpLyricsView_autoFit = 11;
        /**
		  * @attr name jp.welmerex.sdk:hardwareAccelerated
		  */
        public static final int SpLyricsView_hardwareAccelerated = 12;
        /**
		  * @attr name jp.welmerex.sdk:lineHeight
		  */
        public static final int SpLyricsView_lineHeight = 13;
        /**
		  * @attr name jp.welmerex.sdk:linePadding
		  */
        public static final int SpLyricsView_linePadding = 14;
        /**
		  * @attr name jp.welmerex.sdk:linePaddingBottom
		  */
        public static final int SpLyricsView_linePaddingBottom = 15;
        /**
		  * @attr name jp.welmerex.sdk:linePaddingLeft
		  */
        public static final int SpLyricsView_linePaddingLeft = 16;
        /**
		  * @attr name jp.welmerex.sdk:linePaddingRight
		  */
        public static final int SpLyricsView_linePaddingRight = 17;
        /**
		  * @attr name jp.welmerex.sdk:linePaddingTop
		  */
        public static final int SpLyricsView_linePaddingTop = 18;
    };
}
