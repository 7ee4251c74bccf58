/*
 * Shows a settings list whose rows open the wallpaper and help screens, share a store link, open
 * the app's store page, or start a one-time in-app purchase. The purchase runs through the billing
 * client built in onCreate. removeAds connects, looks up the single product's details and launches
 * the billing flow. The result arrives later in the purchases-updated listener, which records the
 * unlock in shared preferences and acknowledges the purchase. A non-cancelable wait dialog is
 * shared by both halves: it is shown while billing work runs and dismissed as each step ends.
 */
package com.aj.chatreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Created in onCreate with the purchases listener attached, and connected by removeAds on each
     * tap of the purchase row, so onCreate must run before removeAds.
     */
    BillingClient billingClient;
    /**
     * Id of the one in-app product that removeAds queries.
     */
    private static final String PRODUCT_ID = "remove_ads_two";

    /**
     * Wait dialog built from the wait layout; because it cannot be canceled by the user, each
     * billing branch that ends a step dismisses it itself.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MainActivity.changeBackground(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.str_settings);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final ListView listView = findViewById(R.id.listview);
        // The order of this array's rows must match the position cases in the click listener
        // below.
        String[] strings = getResources().getStringArray(R.array.settings_menu);
        CustomAdapter customAdapter = new CustomAdapter(this, R.layout.settingsitem, strings);
        listView.setAdapter(customAdapter);

        //listview footer
        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer reuses the row layout, which must inflate to a TextView for the cast below to
        // succeed.
        View view = inflater.inflate(R.layout.settingsitem, null, false);
        TextView footer = (TextView) view;
        footer.setTextSize(12f);
        footer.setText(R.string.settingsfootertext);
        footer.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        footer.setCompoundDrawablePadding(0);
        Drawable drawable = getDrawable(R.drawable.ic_awapps);
        // Places the app icon above the centered footer text.
        footer.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
        listView.addFooterView(footer);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions 0 to 4 map to wallpaper, remove ads, help, share and rate; any other
                // position, such as a footer row past them, matches no case and does nothing.
                switch (position) {
                    case 0:
                        startActivity(new Intent(SettingsActivity.this, WallpaperActivity.class));
                        break;
                    case 1:
                        removeAds();
                        break;
                    case 2:
                        startActivity(new Intent(SettingsActivity.this, HelpActivity.class));
                        break;
                    case 3:
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // The shared text is the share message followed by the store URL prefix
                        // with this package name appended.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharestring) + getString(R.string.appurl) + "com.aj.chatreader");
                        startActivity(intent);
                        break;
                    case 4:
                        // Tries the store app's market scheme first; if no activity handles it,
                        // the same page opens through the web URL from resources.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + "com.aj.chatreader")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(getString(R.string.appurl) + "com.aj.chatreader")));
                        }
                        break;
                }
            }
        });


        //alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(R.layout.waitlayout)
                .setCancelable(false);
        // Built once per activity, so removeAds and the purchases listener show and dismiss the
        // same dialog.
        alertDialog = builder.create();

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                        try {
                            alertDialog.show();
                            // Only the first purchase in the list is examined, since only one
                            // product is sold.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.get(0) != null) {
                                Purchase mPurchase = list.get(0);
                                //purchase success
                                if (mPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // The unlock is recorded before acknowledging, so ads stay
                                    // removed locally even if the acknowledge call later fails.
                                    setPurchaseSuccess();
                                    // Only an unacknowledged purchase is acknowledged with its
                                    // token; for one that is already acknowledged no call is made
                                    // and no success toast appears.
                                    if (!mPurchase.isAcknowledged()) {

                                        //Acknowledge purchase
                                        final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(mPurchase.getPurchaseToken())
                                                .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                    Log.d("check acknowledge", billingResult.getDebugMessage());
                                                    Toast.makeText(getApplicationContext(), billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.str_purchase_success, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }

                                } else {
                                    // Reached for a pending or unspecified purchase state; the
                                    // unlock is not recorded.
                                    Log.d("check biller", billingResult.getDebugMessage());
                                    Toast.makeText(getApplicationContext(), R.string.str_smwrng, Toast.LENGTH_LONG).show();
                                }
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                Toast.makeText(getApplicationContext(), R.string.str_alreadyowned, Toast.LENGTH_LONG).show();
                                setPurchaseSuccess();
                            } else {
                                Log.d("check biller", billingResult.getDebugMessage());
                                Toast.makeText(getApplicationContext(), R.string.str_purchaseun, Toast.LENGTH_LONG).show();
                            }
                            // Closes the dialog shown at the top of this callback without waiting
                            // for the acknowledge response.
                            alertDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item, in practice the action bar's up arrow, acts as back.
        onBackPressed();
        return true;
    }

    /**
     * Shows the wait dialog, then connects the billing client; the remaining steps run in
     * callbacks, and each branch closes the dialog.
     */
    private void removeAds() {
        alertDialog.show();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    List<String> skuList = new ArrayList<>();
                    skuList.add(PRODUCT_ID);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Asks only for the one product id, as a one-time in-app item.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    //fetch sku details from google
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {

                                    // Needs an OK response and at least one detail entry; the
                                    // first entry is the product because only one id was
                                    // requested.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() >= 1) {

                                        SkuDetails skuDetails = skuDetailsList.get(0);


                                        // Closed here, before the ready check, so neither the
                                        // launch branch nor the error branch below needs its own
                                        // dismiss.
                                        alertDialog.dismiss();

                                        if (billingClient.isReady() && skuDetails != null) {

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();

                                            // The outcome of the flow is delivered to the
                                            // purchases listener set in onCreate, not to this
                                            // callback.
                                            billingClient.launchBillingFlow(SettingsActivity.this, billingFlowParams);


                                        } else {
                                            Log.d("check", "billing client error");
                                        }


                                    } else {
                                        Log.d("check", "Sku not fetched");
                                        alertDialog.dismiss();

                                    }

                                }
                            });

                } else {
                    alertDialog.dismiss();
                }
            }

            // Reconnects with this same listener, so a later successful setup reruns the product
            // query.
            @Override
            public void onBillingServiceDisconnected() {
                //restart billing client
                billingClient.startConnection(this);
            }
        });


    }

    private void setPurchaseSuccess(){
        // Written asynchronously with apply; this class only ever sets the flag to true and never
        // clears it.
        getSharedPreferences("DefaultPreferences", MODE_PRIVATE).edit().putBoolean("isAdsRemoved", true).apply();
    }


}
