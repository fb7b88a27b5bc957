package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.R;

/**
 * Stand-in for Material's MaterialButton (stubs/): no served Material version that has
 * setInsetTop/setInsetBottom links with the aapt that builds this app. Built on AppCompat's
 * button, it draws its own rounded shape: corner radius, stroke colour and width, the fill from
 * the background tint, and top and bottom insets. The outlined style starts with a 1 dp stroke.
 * A background set with setBackgroundResource replaces the shape.
 */
public class MaterialButton extends AppCompatButton {

    private final GradientDrawable bentuk = new GradientDrawable();
    private final float dp = getResources().getDisplayMetrics().density;
    private int garis;
    private ColorStateList warnaGaris = ColorStateList.valueOf(Color.TRANSPARENT);
    private int insetAtas = Math.round(6 * dp), insetBawah = Math.round(6 * dp);
    private boolean bentukSendiri = true;

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        garis = defStyleAttr == R.attr.materialButtonOutlinedStyle ? Math.round(dp) : 0;
        bentuk.setColor(Color.TRANSPARENT);
        pasangBentuk();
    }

    public void setStrokeColorResource(int id) {
        warnaGaris = getResources().getColorStateList(id, getContext().getTheme());
        pasangBentuk();
    }

    public void setStrokeWidth(int lebar) {
        garis = lebar;
        pasangBentuk();
    }

    public void setCornerRadius(int radius) {
        bentuk.setCornerRadius(radius);
        pasangBentuk();
    }

    public void setInsetTop(int inset) {
        insetAtas = inset;
        pasangBentuk();
    }

    public void setInsetBottom(int inset) {
        insetBawah = inset;
        pasangBentuk();
    }

    /** The tint fills the shape; null leaves it clear. */
    @Override public void setBackgroundTintList(ColorStateList tint) {
        bentuk.setColor(tint != null ? tint : ColorStateList.valueOf(Color.TRANSPARENT));
    }

    @Override public void setBackgroundResource(int id) {
        bentukSendiri = false;
        super.setBackgroundResource(id);
    }

    private void pasangBentuk() {
        if (!bentukSendiri) return;
        bentuk.setStroke(garis, warnaGaris);
        setBackground(new InsetDrawable(bentuk, 0, insetAtas, 0, insetBawah));
    }
}
