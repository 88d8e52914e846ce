package milator.mbglintf;

import android.content.Context;

public class ViewUtil {

  public static String getString(Context context, int resId) {
    return context.getString(resId);
  }
}
