// Stand-in for the dashboard library's splash base: opens y() and finishes.
package o;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class fm extends Activity {

    public abstract Class y();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, y()));
        finish();
    }
}
