/*
 * Loads TrueType fonts from the app's assets by name and caches each Typeface in a static map
 * shared process-wide, so repeat requests reuse the loaded face. applyFont puts a cached face on a
 * TextView, and applyFontFromAttribute reads the font name from a view's XML attributes and passes
 * it on to applyFont.
 */
package com.norlevex.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlevex.nca.R;

import java.util.HashMap;

public class FontManager {
    /**
     * Keyed by the bare font name: key X maps to the asset fonts/X.ttf. The map itself is the lock
     * used while filling it.
     */
    protected static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    public static Typeface getFont(Context context, String name) {
        Typeface font = fonts.get(name);
        if (font == null) {
            // Second lookup under the lock: another thread may have loaded the same name between
            // the first check and taking the lock, so this keeps one Typeface per name.
            synchronized (FontManager.fonts) {
                font = FontManager.fonts.get(name);
                if (font == null) {
                    AssetManager am = context.getAssets();
                    font = Typeface.createFromAsset(am, "fonts/" + name + ".ttf");
                    FontManager.fonts.put(name, font);
                }
            }
        }
        return font;
    }

    public static boolean applyFont(TextView view, String name) {
        boolean result = false;
        Typeface font = FontManager.getFont(view.getContext(), name);
        // Returns false and leaves the view's typeface unchanged when no face was obtained.
        if (font != null) {
            view.setTypeface(font);
            result = true;
        }
        return result;
    }

    public static void applyFontFromAttribute(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.Fonts);
        if (a.length() > 0) {

            // get the first attribute
            String fontName = null;
            // Walks the indices and stops at the first font attribute; with none present nothing
            // is applied.
            for (int i=0; i< a.length(); i++)
            {
                int attr = a.getIndex(i);
                if ( attr == R.styleable.Fonts_font)
                {
                    fontName = a.getString(attr);
                    break;
                }
            }

            if (fontName != null)
                applyFont(view, fontName);
        }
        // The TypedArray must be recycled after use; this runs whether or not a font was found.
        a.recycle();
    }
}
