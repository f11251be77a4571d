/*
 * Dialog button handler that cancels the dialog it is given; DeviceUtils uses it for the negative
 * button.
 */
package com.veldero.reader.net;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }
}
