package com.calvevio.buttonview;

import android.content.Context;
import android.view.View;

import com.calvevio.buttonview.LayoutModels.ButtonAction;

import java.util.List;

/**
 * The view of a Button overlay: a clear area that does its action on its targets when pressed.
 */
public class DCButton extends View {

	public List<String> _targets;
	private ButtonAction _action;
	private int _parameter;

	public DCButton(Context context) {
		super(context);
	}

	public ButtonAction get_action() {
		return _action;
	}

	public void set_action(ButtonAction _action) {
		this._action = _action;
	}

	public int get_parameter() {
		return _parameter;
	}

	public void set_parameter(int _parameter) {
		this._parameter = _parameter;
	}
}
