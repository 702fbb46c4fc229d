/*
 * Base screen: shows screenTitle() as the title, puts a padded vertical body inside a ScrollView,
 * lets the subclass build() into it, and offers a readiness check in the options menu that shows
 * what selfCheckExtra() reports.
 */
package com.bellebex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/** أساس الشاشات: عنوان، جسم قابل للتمرير، وفحص جاهزية في القايمة. */
public abstract class BellebexActivity extends Activity {

    /** The vertical layout that build() fills. */
    protected LinearLayout body;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(screenTitle());
        body = Ui.col(this);
        int p = dp(16);
        body.setPadding(p, p, p, p);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        setContentView(scroll);
        build();
    }

    protected abstract String screenTitle();

    protected abstract void build();

    protected void addSection(String title) {
        body.addView(Ui.spacer(this, 20));
        body.addView(Ui.tv(this, title, 16, 0xFFF4F0E6, true));
        body.addView(Ui.spacer(this, 8));
    }

    protected void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected int dp(int v) {
        return Ui.dp(this, v);
    }

    /** {label, "1" or "0", detail} for the readiness check, or null when a screen has nothing to add. */
    protected String[] selfCheckExtra() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, "فحص جاهزية");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        String[] extra = selfCheckExtra();
        new AlertDialog.Builder(this)
                .setTitle("فحص جاهزية")
                .setMessage(extra == null ? "" : extra[0] + " " + ("1".equals(extra[1]) ? "✓" : "✗") + "\n" + extra[2])
                .setPositiveButton("تمام", null).show();
        return true;
    }
}
