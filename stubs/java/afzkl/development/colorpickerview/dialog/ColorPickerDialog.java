/*
 * Stand-in for the colour picker library's afzkl.development.colorpickerview.dialog.ColorPickerDialog
 * (not served by any registry). Written from this app's caller (FilterSubActivity): a dialog built
 * in code around a ColorPickerView, starting at the given colour; OK hands the chosen colour to
 * the listener, Cancel leaves it unchanged.
 */
package afzkl.development.colorpickerview.dialog;

import afzkl.development.colorpickerview.view.ColorPickerView;
import afzkl.development.colorpickerview.view.ColorPickerView.OnColorChangedListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ColorPickerDialog extends AlertDialog {

	private final ColorPickerView mPickerView;

	public ColorPickerDialog(Context context, int initialColor, final OnColorChangedListener listener) {
		super(context);
		mPickerView = new ColorPickerView(context);
		mPickerView.setColor(initialColor);
		setView(mPickerView);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onColorChanged(mPickerView.getColor());
				}
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public int getColor() {
		return mPickerView.getColor();
	}
}
