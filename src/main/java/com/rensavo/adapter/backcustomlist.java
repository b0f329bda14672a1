/*
 * Shows an array of names as a list of rows holding two entries each, side by side. Each entry
 * shows the name and, when the file at its theme path in bmpDataBase exists, the image decoded
 * from it; otherwise it shows a progress drawable. Tapping an entry opens the link at the same
 * index with an ACTION_VIEW intent.
 */
package com.rensavo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensavo.R;
import com.rensavo.bmpDataBase;

import java.io.File;

public class backcustomlist extends ArrayAdapter<String> {
    Typeface typeface;
    bmpDataBase dataBase;
    private final Activity context;
    private final String[] appnames;
    /**
     * Parallel to appnames: the link at index i belongs to the name at index i.
     */
    private final String[] links;
    public backcustomlist(Context context, String[] appnames, String[] links) {
        super(context, R.layout.gfrow, appnames);
        this.context = (Activity) context;
        this.appnames = appnames;
        this.links = links;
        dataBase=new bmpDataBase(context);
        typeface=Typeface.createFromAsset(context.getAssets(), "font.ttf");
    }

    // Each row shows two entries side by side.
    public View getView(final int position, View view, ViewGroup parent) {
        final View rowView= context.getLayoutInflater().inflate(R.layout.gfrow, null, true);

        TextView tvName1=(TextView)rowView.findViewById(R.id.tvName1);
        LinearLayout main1 = (LinearLayout) rowView.findViewById(R.id.main1);
        ImageView iv1 = (ImageView) rowView.findViewById(R.id.iv1);

        TextView tvName2=(TextView)rowView.findViewById(R.id.tvName2);
        LinearLayout main2 = (LinearLayout) rowView.findViewById(R.id.main2);
        ImageView iv2 = (ImageView) rowView.findViewById(R.id.iv2);


        // Row n takes its left entry from index 2n and its right entry from index 2n+1.
        File img=new File(dataBase.getthemepath(appnames[position * 2]));
        tvName1.setText(appnames[position*2]);
        // main1 is made visible only when the image file exists; otherwise it keeps the visibility
        // set in the layout.
        if(img.exists()){
            main1.setVisibility(View.VISIBLE);
            Bitmap myBitmap = BitmapFactory.decodeFile(dataBase.getthemepath(appnames[position*2]));
            iv1.setImageBitmap(myBitmap);
        }

        else{
            iv1.setImageResource(R.drawable.progress);
        }

        main1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[position*2])));
            }});



        // The right entry is filled only when index 2n+1 exists. With 5 names, row 2 needs index
        // 5, which is out of range, so the right cell stays unfilled.
        if(appnames.length > position * 2 + 1){

            File img2=new File(dataBase.getthemepath(appnames[position * 2 + 1]));
            tvName2.setText(appnames[position*2+1]);
            if(img2.exists()){
                main2.setVisibility(View.VISIBLE);
                Bitmap myBitmap2 = BitmapFactory.decodeFile(dataBase.getthemepath(appnames[position*2+1]));
                iv2.setImageBitmap(myBitmap2);
            }

            else{
                iv2.setImageResource(R.drawable.progress);
            }

            main2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[position*2+1])));
                }});
        }


        return  rowView;
    }
    public int getCount() {
        // Rounds up so an odd last name still gets a row: 5 names give 2 + 1 = 3 rows, 4 names
        // give 2, and an empty array gives 0.
        return appnames.length % 2 == 0 ? appnames.length/2 : appnames.length/2 + 1;
    }
}
