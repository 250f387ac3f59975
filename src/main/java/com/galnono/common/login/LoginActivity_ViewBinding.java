/*
 * Wires LoginActivity's four view fields to views found by id inside a source view, and unbind
 * sets them back to null. Utils.findRequiredViewAsType requires each view to exist with the given
 * type, and its error message names the field when one is missing.
 */
package com.galnono.common.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galnono.common.AppResources;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  public LoginActivity_ViewBinding(T target, View source) {
    this.target = target;

    target._emailText = Utils.findRequiredViewAsType(source, AppResources.IdRes.input_email, "field '_emailText'", EditText.class);
    target._passwordText = Utils.findRequiredViewAsType(source, AppResources.IdRes.input_password, "field '_passwordText'", EditText.class);
    target._loginButton = Utils.findRequiredViewAsType(source, AppResources.IdRes.btn_login, "field '_loginButton'", Button.class);
    target._signupLink = Utils.findRequiredViewAsType(source, AppResources.IdRes.link_signup, "field '_signupLink'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target._emailText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._signupLink = null;

    this.target = null;
  }
}
