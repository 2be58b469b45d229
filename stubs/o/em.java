// Stand-in for the wallpaper art-source base (its host app is absent): a plain Service.
package o;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class em extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
