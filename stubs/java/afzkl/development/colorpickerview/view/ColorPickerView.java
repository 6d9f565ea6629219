/*
 * Stand-in for the colour picker library's afzkl.development.colorpickerview.view.ColorPickerView
 * (not served by any registry). Written from this app's callers (FilterSubActivity implements
 * its OnColorChangedListener): a small view with hue, saturation and value SeekBars and a
 * preview swatch, reporting each change to its listener.
 */
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

public class ColorPickerView extends LinearLayout {

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	private final SeekBar mHue, mSat, mVal;
	private final View mPreview;
	private OnColorChangedListener mListener;
	private boolean mSettingColor;

	public ColorPickerView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		mPreview = new View(context);
		addView(mPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));
		mHue = addBar(context, 360);
		mSat = addBar(context, 100);
		mVal = addBar(context, 100);
	}

	private SeekBar addBar(Context context, int max) {
		SeekBar bar = new SeekBar(context);
		bar.setMax(max);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!mSettingColor) {
					colorChanged();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	private void colorChanged() {
		int color = getColor();
		mPreview.setBackgroundColor(color);
		if (mListener != null) {
			mListener.onColorChanged(color);
		}
	}

	public int getColor() {
		return Color.HSVToColor(new float[] { mHue.getProgress(), mSat.getProgress() / 100f, mVal.getProgress() / 100f });
	}

	/**
	 * Hue is rounded to whole degrees, saturation and value to hundredths, and alpha is dropped,
	 * so getColor may return a slightly different opaque colour; the library's view keeps alpha
	 * and the exact HSV floats.
	 */
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mSettingColor = true;
		mHue.setProgress(Math.round(hsv[0]));
		mSat.setProgress(Math.round(hsv[1] * 100));
		mVal.setProgress(Math.round(hsv[2] * 100));
		mSettingColor = false;
		mPreview.setBackgroundColor(getColor());
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}
}
