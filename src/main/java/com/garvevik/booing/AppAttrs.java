package com.garvevik.booing;

/**
 * The app's own view attributes.
 */
final class AppAttrs {

  private AppAttrs() {
  }

  static final class Styleable {

    /** Indices: 0 constrain flags, 1 parent height ratio, 2 parent id, 3 parent width ratio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
