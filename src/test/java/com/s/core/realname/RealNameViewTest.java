/*
 * Robolectric tests of RealNameView shown on a plain activity and talking to the local API server.
 * Valid adult and minor IDs should show a LoadingDialog, deliver status "1" or "2" to the
 * listener, and close both dialogs. Malformed input should raise a toast with the matching Strings
 * text and send nothing. An ID that the server rejects should toast the server's message and leave
 * the dialog open.
 */
package com.s.core.realname;

import static com.s.core.ApiStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.s.core.ApiStandIn;
import com.s.core.res.Strings;
import com.s.core.util.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealNameViewTest {

    /**
     * Passes the server's checks with an adult birth date, so it is expected to come back as
     * status "1".
     */
    private static final String ADULT_ID = "11010519491231002X";
    /**
     * Passes the server's checks with a birth date under 18 years ago, so it is expected to come
     * back as status "2".
     */
    private static final String MINOR_ID = "110105202001010015";

    private final List<String> results = new ArrayList<>();
    private RealNameView view;

    @Before
    public void showDialog() throws Exception {
        ApiStandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RealNameView(activity, "u1", results::add);
        view.show();
    }

    /**
     * Drives the view's package-visible fields directly, just as typing and tapping would.
     */
    private void submit(String name, String idNumber) {
        view.nameEdit.setText(name);
        view.idNumberEdit.setText(idNumber);
        view.submitButton.performClick();
    }

    @Test
    public void adultAndMinorGetTheirStatusAndTheDialogCloses() throws Exception {
        TextView title = (TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        // The title is reached by position: the first child of the view's first child.
        assertEquals(Color.rgb(253, 56, 112), title.getCurrentTextColor());

        submit("张三", ADULT_ID);
        // A LoadingDialog showing right after the click shows that a request has been sent.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        idleUntil(() -> !results.isEmpty());
        assertEquals(List.of("1"), results);
        // On the server's answer the view must dismiss the spinner as well as its own dialog.
        assertFalse(loading.isShowing());
        assertFalse(view.dialog.isShowing());

        // The same view is shown again for a second certification, and results should grow to two
        // entries.
        view.show();
        submit("李四", MINOR_ID);
        idleUntil(() -> results.size() > 1);
        assertEquals(List.of("1", "2"), results);
        assertFalse(view.dialog.isShowing());
    }

    @Test
    public void checksBeforeSendingToastTheirOwnText() {
        // Each row holds a name, an ID and the Strings key of the expected toast. The IDs include
        // ones 16 and 17 characters long, one with an X before the last place, and two more of
        // full length that the view must still reject.
        String[][] cases = {
                {"", ADULT_ID, "empty_real_name"},
                {"张三", "", "empty_id_number"},
                {"张三", "1101051949123100", "invalid_id_number"},
                {"张三", "11010519491231002", "invalid_id_number"},
                {"张三", "1101051949X231002X", "invalid_id_number"},
                {"张三", "110105194913310021", "invalid_id_number"},
                {"张三", "110105194912320021", "invalid_id_number"},
        };
        for (String[] c : cases) {
            submit(c[0], c[1]);
            assertEquals(c[1], Strings.getInstance().get(c[2]), ShadowToast.getTextOfLatestToast());
            // No LoadingDialog appears after the submit, which shows that the view sent nothing
            // for this input.
            assertSame(view.dialog, ShadowDialog.getLatestDialog());
        }
        assertTrue(view.dialog.isShowing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void anIdTheServerRejectsToastsItsMessageAndKeepsTheDialog() throws Exception {
        // The server answers this ID with code 2 and its own message; no listener result is
        // expected.
        submit("张三", "110105194912310021");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("身份证号码校验位错误", ShadowToast.getTextOfLatestToast());
        assertTrue(view.dialog.isShowing());
        assertTrue(results.isEmpty());
    }
}
