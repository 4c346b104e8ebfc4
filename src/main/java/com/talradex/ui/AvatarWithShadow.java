package com.talradex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talradex.worldphone.R;

/**
 * Inflates the avatar layout into itself and passes image calls on to the inner picture view.
 */
public class AvatarWithShadow extends LinearLayout
{
	private ImageView contactPicture;

	public AvatarWithShadow(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarWithShadow);

		// Without the avatarPicture attribute, resource 0 is set and no image shows.
		int imageResource = a.getResourceId(R.styleable.AvatarWithShadow_avatarPicture, 0);
		a.recycle();

		View view = LayoutInflater.from(context).inflate(R.layout.avatar, this);
		contactPicture = view.findViewById(R.id.picture); 
		contactPicture.setImageResource(imageResource);
	}

	/**
	 * Gets the view.
	 *
	 * @return the view
	 */
	public ImageView getView()
	{
		return contactPicture;
	}
	
	public void setImageBitmap(Bitmap bmp)
	{
		contactPicture.setImageBitmap(bmp);
	}

	/**
	 * Sets the image resource.
	 *
	 * @param resourceId the new image resource
	 */
	public void setImageResource(int resourceId)
	{
		contactPicture.setImageResource(resourceId);
	}
}
