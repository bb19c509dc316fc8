/*
 * A dialog click listener whose constructor and onClick both ignore their arguments, so a click
 * does nothing.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;

final class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  NoOpClickListener(AdActionHandler actionHandler)
  {
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
