/*
 * Shows a screen for writing and posting an SMS. The user picks one of a fixed list of categories
 * and types text, capped at a length limit read from util.dataBase. A watcher keeps a
 * "length/limit" counter up to date, and a clear button empties the field. Tapping the post area
 * runs add_quote, which checks the connection, the content and the length, then sends the user
 * data, text and category label through util.http.add_quote. A response code of 1 refreshes the
 * user and moves to the my_sms screen. The fragment needs an arguments bundle containing "name"
 * and a MainActivity host.
 */
package com.rensavo.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddSmsFragment extends Fragment
{
    View view;
    Util util;
    Spinner sms_category;
    EditText ed_sms_content;
    String name;
    TextView clear_all,char_counter;
    LinearLayout post_layout;
    /**
     * These are the category labels. The spinner position indexes into this list, and the label
     * text itself is what gets posted as tdata.
     */
    ArrayList<String> tabs_name = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.add_sms, container, false);
        util=new Util(getContext());

        Answers.getInstance().logCustom(new CustomEvent("Add Sms"));

        // This line requires an arguments bundle with a "name" entry, which becomes the screen
        // title.
        name=getArguments().getString("name");
        getActivity().setTitle(name);

        // The cast throws ClassCastException unless the host is MainActivity. toolbar_coins is a
        // static field on that class.
        MainActivity activity=(MainActivity)getActivity();
        MainActivity.toolbar_coins.setVisibility(View.VISIBLE);

        // The order of these entries is what the spinner shows and what add_quote relies on. For
        // example, position 6 maps to "Shayari".
        tabs_name.add("Love");
        tabs_name.add("Friendship");
        tabs_name.add("Funny");
        tabs_name.add("Broken Heart");
        tabs_name.add("Celebration");
        tabs_name.add("Festival");
        tabs_name.add("Shayari");
        tabs_name.add("Emotional");
        tabs_name.add("Motivational");
        tabs_name.add("Leadership");
        tabs_name.add("Achievement");
        tabs_name.add("Attitude");
        tabs_name.add("Character");
        tabs_name.add("Opportunity");
        tabs_name.add("Ability");
        tabs_name.add("Inspirational");
        tabs_name.add("Passion");


        ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,tabs_name);

        sms_category = (Spinner)view.findViewById(R.id.sms_category);
        ed_sms_content = (EditText)view.findViewById(R.id.ed_sms_content);
        char_counter = (TextView)view.findViewById(R.id.char_counter);
        clear_all = (TextView)view.findViewById(R.id.clear_all);

        ed_sms_content.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The limit is read again on every change. With 42 characters and a stored limit
                // of 160, the counter shows "42/160".
                char_counter.setText(s.length()+"/"+util.dataBase.get_text_limit());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        clear_all.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting an empty text fires the watcher, so the counter drops to "0/limit".
                ed_sms_content.setText("");
            }
        });

        post_layout = (LinearLayout)view.findViewById(R.id.post_layout);
        post_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               add_quote();
            }
        });

        // Integer.parseInt throws NumberFormatException if the stored limit is not a decimal
        // integer. The LengthFilter stops typing or pasting past the limit, while add_quote checks
        // the length a second time.
        setEditTextMaxLength(ed_sms_content,Integer.parseInt(util.dataBase.get_text_limit()));

        sms_category.setAdapter(adapter);
        // The default category is position 0, "Love".
        sms_category.setSelection(0);


        return view;
    }

    /**
     * Three checks run in order: connectivity, non-empty content, then length within the limit.
     * Each of the first two shows a message in the CoordinatorLayout when it fails. When the
     * length check fails, nothing happens: no request is made and no message appears.
     */
    public void add_quote()
    {
        if(!util.checkinternet())
        {
            util.nointernet(view.findViewById(R.id.CoordinatorLayout));
        }
        else if(!util.isValidedittext(ed_sms_content))
        {
            util.show_snak(view.findViewById(R.id.CoordinatorLayout), Constant.sms_null);
        }
        else if(util.getcount_edittext(ed_sms_content)<=Integer.parseInt(util.dataBase.get_text_limit()))
        {
            // The loader is shown before the request and is hidden in both callbacks.
            util.lDialog.show();
            // getSelectedItemPosition maps the chosen spinner row to its label in tabs_name.
            String tdata = tabs_name.get(sms_category.getSelectedItemPosition());

            // The request body has three keys: "data" holds the stored user data, "cdata" holds
            // the SMS text, and "tdata" holds the category label.
            HashMap<String,String> data=new HashMap<>();
            data.put("data",util.dataBase.getusertdata());
            data.put("cdata",util.getedittext(ed_sms_content));
            data.put("tdata",tdata);
            
            util.http.add_quote(data, new Callback<Response>()
            {
                @Override
                public void success(Response jsonresponse, Response response)
                {
                    util.lDialog.hide();
                    // The response is handled only when util.check_login_other(code) returns true.
                    // Code 1 means the SMS was added. Any other code shows the server's message in
                    // a snackbar.
                    int code = util.getjosnResponseCode(jsonresponse);
                    if(util.check_login_other(code))
                    {
                        if (code == 1)
                        {
                            MainActivity.refresh_user(false);
                            // The dialog cannot be cancelled, so the user must press OK. Pressing
                            // OK casts the host to MainActivity again and opens the my_sms screen.
                            new AlertDialog.Builder(getContext())
                                    .setMessage("Your sms added successfully.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            ((MainActivity) getActivity()).open_screen(R.id.my_sms);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                        else
                            util.show_snak(view.findViewById(R.id.CoordinatorLayout), util.getjosnResponseMessage(jsonresponse));
                    }
                    util.lDialog.hide();
                }

                @Override
                public void failure(RetrofitError error)
                {
                    // On failure the loader is dismissed and the no-connection message is shown.
                    util.lDialog.hide();
                    util.nointernet(view.findViewById(R.id.CoordinatorLayout));
                }
            });


        }
    }

    /**
     * setFilters replaces every existing input filter on the field with this single length filter.
     * For example, length 160 blocks input past 160 characters.
     */
    public void setEditTextMaxLength(EditText editText, int length)
    {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(FilterArray);
    }

}
