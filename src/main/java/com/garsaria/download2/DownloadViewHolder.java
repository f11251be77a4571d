/*
 * Holds public references to a download's icon, action, title, size and status views and its
 * progress bar.
 */
package com.garsaria.download2;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Download ui view holder
 */
final class DownloadViewHolder
{
	public ImageView iconView;
	public ImageView actionView;
	public TextView titleView;
	public TextView sizeView;
	public TextView statusView;
	public ProgressBar progressBar;
}
