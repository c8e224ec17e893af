package com.mitedor.gazovikandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private final EditText input;

	/**
	 * value is shown as the starting text; IsNumber restricts the keyboard to digits.
	 */
	public PromptDialog(Context context, int title, int message, int ok, int cancel, String value, boolean IsNumber) {
		super(context);

		setTitle(title);
		setMessage(message);
		input = new EditText(context);
		if (IsNumber) { 
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		setView(input);
		
		input.setText(value);
		
		setPositiveButton(ok, this);
		setNegativeButton(cancel, this);
	}

	public abstract boolean onOkClicked(String input);
	public abstract boolean onCancelClicked();
	
	public void onCancelClicked(DialogInterface dialog){
		dialog.dismiss();
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		// The builder's buttons always dismiss the dialog; the positive one is taken over so that
		// input which onOkClicked refuses keeps the prompt open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PromptDialog.this.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
			}
		});
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every button other than the positive one, including the negative, goes to
		// onCancelClicked and closes the dialog; the positive one closes it only when
		// onOkClicked returns true.
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			if(onOkClicked(input.getText().toString())){
				dialog.dismiss();
			}
			break;
		default:
			if(onCancelClicked()){
				onCancelClicked(dialog);
			}
			break;
		}
	} 
}
