package com.talradex;

import com.talradex.worldphone.R;

/**
 * The custom view attributes, declared in res/values/core.xml.
 */
public class StyleableAttrs {
    /** Index 0: avatarPicture, a drawable reference. */
    public static final int[] AvatarWithShadow = R.styleable.AvatarWithShadow;
    /** Index 0: digitText, the key text. */
    public static final int[] Digit = R.styleable.Digit;
}
