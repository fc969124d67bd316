package com.garvevik.booing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view's comments, as an example. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  private static AspectRatioImageView view(String constrain, String parentWidthRatio, int width, int height) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.constrain, constrain);
    if (parentWidthRatio != null) {
      attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.parentWidthRatio, parentWidthRatio);
    }
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(View view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Test
  public void sidesFollowTheDrawablesRatio() {
    // Width 300 with a 200x100 drawable gives height 150.
    AspectRatioImageView fitWidth = view("width", null, 200, 100);
    measure(fitWidth, 300, 1000);
    assertEquals(150, fitWidth.getMeasuredHeight());

    // Bounds of 300x200 with a 100x100 drawable give 200x200.
    AspectRatioImageView fitBoth = view("width|height", null, 100, 100);
    measure(fitBoth, 300, 200);
    assertEquals(200, fitBoth.getMeasuredWidth());
    assertEquals(200, fitBoth.getMeasuredHeight());

    // A parent width of 400 and a ratio of 0.5 cap the width at 200.
    AspectRatioImageView capped = view("width|height", "0.5", 100, 100);
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    parent.setId(R.id.recycler);
    parent.addView(capped);
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    measure(capped, 300, 300);
    assertEquals(200, capped.getMeasuredWidth());

    // With no ancestor of that id the walk ends at the window's root and the width stays.
    AspectRatioImageView unmatched = view("width|height", "0.5", 100, 100);
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
    measure(unmatched, 300, 300);
    assertEquals(300, unmatched.getMeasuredWidth());
  }
}
