/*
 * Builds a dark vertical panel at the activity's left edge that stays hidden until shown.
 * _initialize must come first, then _additem once per entry in display order, then _show and
 * _close as needed. Every item click closes the panel before raising the click sub with that
 * item's tag.
 */
package com.dalsanex.wts;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.BitmapWrapper;

/** A menu panel of items (icon and text) that slides in over the activity; a tap on an item closes it and raises the module's <eventname>_click(tag). */
public class slidemenu {
    private BA ba;
    private Class<?> _module;
    private String _eventname = "";
    private int _itemheight;
    private int _menuwidth;
    private LinearLayout _panel;

    public String _initialize(BA _ba, ActivityWrapper _activity, Object _module, String _eventname, int _itemheight, int _menuwidth) throws Exception {
        // A second _initialize takes the earlier panel off its parent first, so the activity is
        // not left with two menus.
        if (this._panel != null && this._panel.getParent() != null) {
            ((ViewGroup) this._panel.getParent()).removeView(this._panel);
        }
        this.ba = _ba;
        // The module must be a Class, or this cast throws ClassCastException.
        this._module = (Class<?>) _module;
        this._eventname = _eventname;
        this._itemheight = _itemheight;
        this._menuwidth = _menuwidth;
        this._panel = new LinearLayout(_ba.context);
        this._panel.setOrientation(LinearLayout.VERTICAL);
        this._panel.setBackgroundColor(Color.rgb(48, 48, 48));
        // Hidden at first; _show makes it visible.
        this._panel.setVisibility(View.GONE);
        _activity.AddView(this._panel, 0, 0, _menuwidth, -1);
        return "";
    }

    public String _additem(String _text, BitmapWrapper _bitmap, final Object _tag) throws Exception {
        TextView item = new TextView(ba.context);
        item.setText(_text);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER_VERTICAL);
        BitmapDrawable icon = new BitmapDrawable(ba.context.getResources(), _bitmap.getObject());
        // The icon is two thirds of the item height, square: with 60-pixel items it is 40 by 40,
        // with 15 pixels of padding before and after it.
        icon.setBounds(0, 0, _itemheight * 2 / 3, _itemheight * 2 / 3);
        item.setCompoundDrawables(icon, null, null, null);
        item.setCompoundDrawablePadding(_itemheight / 4);
        item.setPadding(_itemheight / 4, 0, 0, 0);
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing first means the click sub runs with the menu already hidden.
                _close();
                BA.callSub(_module, _eventname + "_click", _tag);
            }
        });
        // Items stack top to bottom in the order added, which is the index MainTest clicks them
        // by.
        _panel.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _itemheight));
        return "";
    }

    public String _show() {
        // bringToFront keeps the panel above views added after it; it then starts one menu width
        // to the left and slides to 0 over 200 ms.
        _panel.bringToFront();
        _panel.setTranslationX(-_menuwidth);
        _panel.setVisibility(View.VISIBLE);
        _panel.animate().translationX(0).setDuration(200);
        return "";
    }

    public String _close() {
        // Cancelling stops a slide-in still running; the panel then disappears at once, without
        // sliding out.
        _panel.animate().cancel();
        _panel.setVisibility(View.GONE);
        return "";
    }

    public boolean _isopened() {
        // Counts as open from the moment _show runs, even while the slide is still moving.
        return _panel.getVisibility() == View.VISIBLE;
    }
}
