package fr.telvovio.bbbrowser;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingTestAccess;
import com.google.android.gms.ads.AdView;

import fr.telvovio.bbbrowser.utils.BBUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBAdsTest extends BBAppTestCase {

    @After
    public void forgetPurchases() {
        // Owned purchases are static in BillingClient, so without clearing them one test's
        // purchase would carry into the next.
        BillingTestAccess.forgetPurchases();
    }

    @Test
    public void bannerStaysWhenUnpaidAndARewardedAdHidesIt() {
        assertTrue(view(R.id.mainAdLayout).isShown());
        assertTrue(((RelativeLayout) view(R.id.mainAdContentLayout)).getChildAt(0) instanceof AdView);

        click(R.id.mainAdDeleteButton);
        Button purchase = dialog().findViewById(R.id.removeAdsPurchaseButton);
        assertTrue(purchase.isEnabled());
        assertEquals("Buy : -", purchase.getText().toString());
        clickInDialog(R.id.removeAdsPurchaseButton);
        // With nothing owned, the purchase does not go through and the preference stays false.
        assertFalse(BBUtils.getSharedPreferenceBooleanValue(activity, BBUtils.KEY_IAP_REMOVE_ADVERTISING));
        assertTrue(view(R.id.mainAdLayout).isShown());

        click(R.id.toolbarMoreImageButton);
        click(R.id.menuRemoveAdsMenuItem);
        clickInDialog(R.id.removeAdsAdButton);
        assertFalse(view(R.id.mainAdLayout).isShown());
    }

    @Test
    public void anOwnedPurchaseRemovesTheAdsAfterARestart() {
        // This has to happen before the dialog opens, so the purchase button finds the purchase
        // already owned.
        BillingTestAccess.ownPurchase("remove_advertising");
        click(R.id.mainAdDeleteButton);
        clickInDialog(R.id.removeAdsPurchaseButton);
        assertTrue(BBUtils.getSharedPreferenceBooleanValue(activity, BBUtils.KEY_IAP_REMOVE_ADVERTISING));
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ads removed", shadowOf(confirmation).getTitle().toString());
        // The neutral button leads to the restart; idle() runs what that posts, so the started
        // intent can be read next.
        confirmation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The new activity is built from the captured intent and reads the stored preference, so
        // both the banner and the menu item stay hidden.
        start(restart);
        assertFalse(view(R.id.mainAdLayout).isShown());
        assertFalse(view(R.id.menuRemoveAdsMenuItem).isShown());
    }
}
