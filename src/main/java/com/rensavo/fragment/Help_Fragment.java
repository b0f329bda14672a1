/*
 * Shows a help screen whose text comes from the server. onCreateView reads the "name" argument for
 * the title and then calls load_data once. load_data shows a progress bar, calls
 * util.http.get_help, and hides the bar in both callbacks. On success it renders the "text" field
 * of the JSON response as HTML.
 */
package com.rensavo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.rensavo.R;
import com.rensavo.activity.MainActivity;
import com.rensavo.data.Util;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Help_Fragment extends Fragment
{
    View view;
    Util util;
    String name;
    TextView txt_text;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_help, container, false);

        Answers.getInstance().logCustom(new CustomEvent("Help"));


        util = new Util(getContext());
        // This line requires an arguments bundle with a "name" entry, and the cast below requires
        // a MainActivity host.
        name=getArguments().getString("name");

        MainActivity activity=(MainActivity)getActivity();
        activity.setTitle(name);

        MainActivity.toolbar_coins.setVisibility(View.VISIBLE);

        txt_text = (TextView) view.findViewById(R.id.txt_text);

        load_data(true);

        return view;
    }

    /**
     * The only call passes true, so the progress bar is always visible while the request is
     * pending.
     */
    private void load_data(boolean showLoader)
    {
        center_loader(showLoader);

        util.http.get_help(new Callback<Response>()
        {
            @Override
            public void success(Response jsonresponse, Response response)
            {
                center_loader(false);
                try
                {
                    // Html.fromHtml turns the HTML tags in the "text" value into styled text. If
                    // the key is missing, the JSONException is caught and only printed, and the
                    // TextView keeps its previous content.
                    txt_text.setText(Html.fromHtml(util.getjson(jsonresponse).get("text").toString()));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                // On failure the progress bar is hidden, but no error message is shown and the
                // text stays unchanged.
                center_loader(false);
            }
        });
    }

    /**
     * GONE removes the progress bar from the layout, so it takes up no space. Because flag is a
     * boxed Boolean, passing null throws NullPointerException when it is unboxed.
     */
    public void center_loader(Boolean flag)
    {
        if(flag)
        {
            view.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        }
        else
        {
            view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        }
    }
}
