/*
 * Shows a screen saying the app has moved, naming the new app from the launching intent's "name"
 * extra, with a button that opens the store listing for the package given in its "package" extra.
 */
package net.velsatro.jw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class BlockedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        // Read once and captured by the click listener, which builds the store URI from it.
        final String pn = getIntent().getStringExtra("package");
        ((TextView) findViewById(R.id.blocked_text)).setText(getString(R.string.blocked_text, getIntent().getStringExtra("name")));

        findViewById(R.id.blocked_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pn)));
            }
        });
    }
}
