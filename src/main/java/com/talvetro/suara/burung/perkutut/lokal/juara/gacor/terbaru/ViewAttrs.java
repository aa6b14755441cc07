package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * Attribute arrays that the app's custom views read, in the index order they read them.
 */
final class ViewAttrs {
  static final class styleable {
    /** 0 adjust flags, 1 heightRatio, 2 referenceView, 3 widthRatio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
