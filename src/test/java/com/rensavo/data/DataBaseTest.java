/*
 * Checks that DataBase keeps the app's local user state in one "userdata" row. A fresh install has
 * defaults, every setter rewrites that row, and logout resets its fields without deleting it.
 */
package com.rensavo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.rensavo.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest extends AppHarness {

    /**
     * Counts rows in "userdata". Every test expects exactly 1.
     */
    private static long rows(DataBase db) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "userdata");
    }

    @Test
    public void freshInstallGivesDefaults() {
        DataBase db = new DataBase(app);
        assertEquals("0", db.get_userrs());
        assertEquals("1000", db.get_text_limit());
        assertEquals("100", db.get_ref_user_coin());
        assertEquals("GJ", db.get_user_state());
        assertEquals(20, db.get_min_recharge());
        assertEquals(100, db.get_max_recharge());
        assertTrue(db.get_sharename());
        assertFalse(db.getloginstate());
        assertEquals(1, rows(db));
    }

    @Test
    public void updatesChangeTheOneRowAndLogoutClearsIt() throws Exception {
        JSONObject user = newUser(uniqueName("db"), newPhone(), "");
        DataBase db = new DataBase(app);
        db.savedata(user);
        db.setloginstate("true");
        db.set_sharename("false");
        db.set_noti("4");
        // A second DataBase instance writes to the same row, and the first instance reads that
        // change back.
        new DataBase(app).set_live_count("7");
        assertEquals(1, rows(db));
        assertTrue(db.getloginstate());
        assertEquals(user.getString("user_name"), db.get_username());
        assertEquals(token(user), db.getusertdata());
        assertFalse(db.get_sharename());
        assertEquals("4", db.get_noti());
        assertEquals("7", db.get_live_count());

        // After logout the row is still there, and every value checked is back to its
        // fresh-install default.
        db.logout();
        assertEquals(1, rows(db));
        assertFalse(db.getloginstate());
        assertEquals("", db.get_username());
        assertEquals("0", db.get_noti());
        assertEquals("0", db.get_live_count());
        assertTrue(db.get_sharename());
    }
}
