/*
 * Lets the user request a mobile recharge paid from their in-app balance. onCreateView binds the
 * views, fills the amount with the user's stored minimum, and loads the operator spinner with the
 * prepaid or postpaid list to match the radio group. It also puts the contact picker behind a
 * READ_CONTACTS check. Whenever the number reaches ten characters, typed or picked, set_oprator
 * asks the server for the operator and moves the prepaid spinner to it. recharge validates the
 * number, the amount limits and the balance, confirms in a dialog and posts the request. A success
 * stores the recharge state as "false", which check_recharge_status then reads to relabel the
 * button and refuse further requests.
 */
package com.rensavo.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RechargeFragment extends Fragment
{
    LinearLayout main_layout,recharge_btn;
    EditText recharge_mobilenumber,recharge_amount;
    TextView txt_recharge_button;
    RadioGroup rg_oprator;
    Util util;
    Spinner operator_spinner;
    String name;
    /**
     * Root view kept so the click listeners and network callbacks can find the CoordinatorLayout
     * that anchors their snackbars.
     */
    View v;
    TextView txt_rs;
    ImageView iv_pick_number;
    /**
     * Request code that onActivityResult matches to recognise the contact picker's result.
     */
    static final int PICK_CONTACT=1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        //init view and bind it
        v = inflater.inflate(R.layout.fragment_recharge,container,false);
        // Logs a "Recharge" custom event through Answers every time this view is created.
        Answers.getInstance().logCustom(new CustomEvent("Recharge"));

        //init util and other penging file
        util = new Util(getContext());
        // The fragment must be created with an arguments Bundle; without one getArguments returns
        // null and this call throws a NullPointerException.
        name = getArguments().getString("name");
        setHasOptionsMenu(true);
        getActivity().setTitle(name);

        //set toolbar
        MainActivity.toolbar_coins.setVisibility(View.VISIBLE);
        ImageView wallet_icon = (ImageView) v.findViewById(R.id.wallet_icon);
        wallet_icon.setColorFilter(Color.WHITE);

        //init view
        main_layout = (LinearLayout) v.findViewById(R.id.main_layout);
        recharge_btn = (LinearLayout) v.findViewById(R.id.recharge_btn);
        recharge_mobilenumber = (EditText) v.findViewById(R.id.recharge_mobilenumber);
        recharge_amount = (EditText) v.findViewById(R.id.recharge_amount);
        txt_recharge_button = (TextView) v.findViewById(R.id.txt_recharge_button);

        // Sets the button label from the stored recharge state before any click happens.
        check_recharge_status();

        // on start typing number
        recharge_mobilenumber.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The lookup fires only when the length is exactly ten, so each edit that lands on
                // ten characters sends a request, for example typing the tenth digit or deleting
                // from eleven down to ten.
                if(util.getcount_edittext(recharge_mobilenumber) == 10)
                {
                    String number = util.getedittext(recharge_mobilenumber);
                    set_oprator(number);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        //set the min amount
        recharge_amount.setText(""+ ((util.dataBase.get_user_min_recharge_amount() < 0) ? "0": util.dataBase.get_user_min_recharge_amount()));

        //create array
        ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, util.Oprator);

        //set spinner
        rg_oprator = (RadioGroup) v.findViewById(R.id.rg_oprator);
        iv_pick_number = (ImageView) v.findViewById(R.id.iv_pick_number);
        iv_pick_number.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The contact picker is started only once READ_CONTACTS is granted; a denial does
                // nothing.
                Dexter.withActivity(getActivity())
                        .withPermission(Manifest.permission.READ_CONTACTS)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                startActivityForResult(intent, PICK_CONTACT);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continuing the request lets the system permission dialog appear
                                // after the rationale case instead of leaving the request
                                // unanswered.
                                token.continuePermissionRequest();
                            }
                        }).check();



            }
        });
        txt_rs = (TextView) v.findViewById(R.id.txt_rs);
        // The balance comes from the database as a String; recharge and the success callback parse
        // it as an int.
        txt_rs.setText("₹. " + util.dataBase.get_userrs());
        operator_spinner = (Spinner) v.findViewById(R.id.recharge_mobileoperator);
        operator_spinner.setAdapter(emailAdapter);

        // Switching type rebuilds the adapter so spinner positions line up with Oprator_code or
        // Oprator_POST_code when recharge builds the request; any checked id other than cb_prepaid
        // counts as postpaid.
        rg_oprator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.cb_prepaid)
                {
                    //create prepaid list
                    ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, util.Oprator);
                    operator_spinner = (Spinner) v.findViewById(R.id.recharge_mobileoperator);
                    operator_spinner.setAdapter(emailAdapter);
                }
                else
                {
                    //create post paid list
                    ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, util.Oprator_POST);
                    operator_spinner = (Spinner) v.findViewById(R.id.recharge_mobileoperator);
                    operator_spinner.setAdapter(emailAdapter);
                }
            }
        });


        //submit button
        recharge_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // check_recharge_status both refreshes the label and gates the request, so while a
                // request is pending a click only re-sets the pending text.
                if(check_recharge_status())
                    recharge();
            }
        });

        v.findViewById(R.id.txt_tac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setMessage(Html.fromHtml("<p>For the recharge, you required more than Rs.20 balance in your account.</p>\n" +
                        "<p>You can't recharge if your account balance is less or equal Rs.20 because you required at least Rs.1 (Rs.1 = 100 likes) to add new SMS or like the SMS.</p>\n")).setPositiveButton("OK",null).show();
            }
        });
        return v;
    }

    /**
     * The checks run in order and the first failure shows a snackbar and stops. For example, with
     * a minimum of 20, an amount of 10 gives "Recharge start from 20" before the maximum or the
     * balance is looked at.
     */
    private void recharge()
    {
        //check for phone number
        if(!util.isValidedittext(recharge_mobilenumber))
        {
            util.show_snak(v.findViewById(R.id.CoordinatorLayout), Constant.Number_not_valid);

        }
        else if(util.getcount_edittext(recharge_mobilenumber) != 10)
        {
            util.show_snak(v.findViewById(R.id.CoordinatorLayout), Constant.Number_not_valid);

        }

        // check for amount
        else if (!util.isValidedittext(recharge_amount))
        {
            util.show_snak(v.findViewById(R.id.CoordinatorLayout), Constant.Recharge_amount);
        }
        else if(Integer.parseInt(util.getedittext(recharge_amount))<util.dataBase.get_min_recharge())
        {
            util.show_snak(v.findViewById(R.id.CoordinatorLayout), "Recharge start from " + util.dataBase.get_min_recharge());
        }
        else if(Integer.parseInt(util.getedittext(recharge_amount)) > util.dataBase.get_max_recharge())
        {
            util.show_snak(v.findViewById(R.id.CoordinatorLayout), "Recharge amount to high.");
        }
        else if (Integer.parseInt(util.getedittext(recharge_amount)) > Integer.parseInt(util.dataBase.get_userrs()))
        {
            util.show_snak(v.findViewById(R.id.CoordinatorLayout), "Not enough balance for recharge.");
        }

        //all is well
        else
        {
            //show dailog for recharge
            new AlertDialog.Builder(getContext()).setTitle("Are you sure?").setMessage("Recharge in " + util.getedittext(recharge_mobilenumber) + " of Rs. " + util.getedittext(recharge_amount)).setNegativeButton("Cancel",null).setPositiveButton("Recharge", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //check internet connection
                    if(!util.checkinternet())
                    {
                        util.nointernet(v.findViewById(R.id.CoordinatorLayout));
                    }
                    //all is well
                    else
                    {
                        //show loading dailog
                        util.lDialog.show();

                        //make data for recharge
                        HashMap<String,String> data = new HashMap<>();
                        // The request body is these key names with their string values, including
                        // the stored user data under "data".
                        data.put("data",util.dataBase.getusertdata());
                        data.put("phnumber",util.getedittext(recharge_mobilenumber));
                        if(rg_oprator.getCheckedRadioButtonId() == R.id.cb_prepaid)
                        {
                            // The provider code is picked by the spinner's position from the code
                            // array that pairs with the list now in the adapter.
                            data.put("prvoiderid",util.Oprator_code[operator_spinner.getSelectedItemPosition()]);
                        }
                        else
                        {
                            data.put("prvoiderid",util.Oprator_POST_code[operator_spinner.getSelectedItemPosition()]);
                        }
                        data.put("amount",util.getedittext(recharge_amount));
                        //send recharge request
                        util.http.recharge(data, new Callback<Response>() {
                            @Override
                            public void success(Response resultResponse, Response response)
                            {
                                //hide loading
                                util.lDialog.hide();
                                int code = util.getjosnResponseCode(resultResponse);
                                // check_login_other and check_user_block must both return true
                                // before the code is looked at; code 1 is success and any other
                                // code shows the server's message.
                                if(util.check_login_other(code))
                                {
                                    if(util.check_user_block(code))
                                    {
                                        if(code == 1)
                                        {
                                            // Storing "false" makes the check_recharge_status call
                                            // below show the pending label and refuse later
                                            // clicks.
                                            util.dataBase.setrechargestate("false");
                                            check_recharge_status();
                                            new AlertDialog.Builder(getContext()).setTitle("SMS EARN MONEY").setMessage("Your recharge request was successfully accepted. Your recharge will be done within 24 hours.").setPositiveButton("OK",null).show();
                                            // Asks MainActivity to reload the user, passing false.
                                            MainActivity.refresh_user(false);

                                            //set rupees
                                            txt_rs.setText("₹. " + (Integer.parseInt(util.dataBase.get_userrs()) - (Integer.parseInt(util.getedittext(recharge_amount)))));
                                        }
                                        else
                                        {
                                            util.show_snak(v.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(resultResponse));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error)
                            {
                                //hide loading
                                util.lDialog.hide();
                                // Every request failure is reported with the no-internet message.
                                util.nointernet(v.findViewById(R.id.CoordinatorLayout));

                            }
                        });
                    }
                }
            }).show();
        }
    }


    //get the opertaor detail
    public void set_oprator(String number)
    {
        //create params
        HashMap<String,String> data = new HashMap<>();
        // Only the phone number is sent for the operator lookup.
        data.put("phnumber",number);

        //get detail
        util.http.get_operator(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2)
            {
                int code = util.getjosnResponseCode(response);
                //all is well
                if(code == 1)
                {
                    try
                    {
                        JSONObject data = util.getjson(response).getJSONObject("data");
                        // The returned index is a position in the prepaid list, so the selection
                        // moves only when prepaid is checked; for postpaid the current choice
                        // stays.
                        if(rg_oprator.getCheckedRadioButtonId() == R.id.cb_prepaid)
                        {
                            operator_spinner.setSelection((Integer) data.get("index"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // A failed lookup is ignored and the spinner keeps its selection.
            @Override
            public void failure(RetrofitError error)
            {

            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT) :
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // Queries the picked contact's row so its id and has-phone flag can be read.
                    Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is read as a string, and "1" means the contact has at
                        // least one phone number.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Phone rows are filtered by the contact's id.
                            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);phones.moveToFirst();
                            // Only the first phone row of the contact is read.
                            String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();

                            // Normalises the number, so "+91 98765 43210" becomes "9876543210". A
                            // 12-character number starting with 91, such as "919876543210", loses
                            // that prefix below. Anything longer than twelve is refused, and other
                            // lengths pass through as they are.
                            cNumber = cNumber.trim().replace("+91","").replace(" ","");
                            if(cNumber.length() ==12 && cNumber.startsWith("91"))
                            {
                                cNumber = cNumber.substring(2);
                            }                            else if (cNumber.length()>12)
                            {
                                Toast.makeText(getContext(),"number is not valid",Toast.LENGTH_SHORT).show();
                                // break leaves the switch at once, so the field and the operator
                                // are not touched.
                                break;
                            }

                            // setText fires the TextWatcher too, so a ten-digit number also starts
                            // a lookup there besides the call on the next line.
                            recharge_mobilenumber.setText(cNumber);
                            set_oprator(cNumber);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns true and shows "RECHARGE" when the stored state allows a request; otherwise it shows
     * the pending text and returns false.
     */
    public boolean check_recharge_status()
    {
        if(util.dataBase.getrechargestate())
        {
            txt_recharge_button.setText("RECHARGE");
                return true;
        }
        txt_recharge_button.setText("Your Recharge request is pending..");
        return false;
    }
}
