/*
 * Lets a logged-in user change their username, state and profile picture, then saves them with a
 * multipart POST to update_profile.php. onCreate and init_variable fill the form from
 * util.dataBase and load the current picture. The add-picture row asks for storage permission
 * first, then offers camera or gallery. Both sources pass through onActivityResult into a square
 * crop, and setimage keeps the cropped file and sets new_picture. The save menu item checks the
 * username and calls update_profile, which attaches the file only when new_picture is set and
 * stores the returned user data on success.
 */
package com.rensavo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.rensavo.R;
import com.rensavo.data.Constant;
import com.rensavo.data.Util;
import com.soundcloud.android.crop.Crop;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfile extends AppCompatActivity {

    Util util;
    ImageView iv_image;
    Spinner states_spinner;
    LinearLayout add_new_pic_layout;
    EditText ed_username;
    /**
     * Request code given to the camera capture intent when it is started.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int GALLERY_CODE = 201;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_profile);
        Answers.getInstance().logCustom(new CustomEvent("Update Profile"));
        util = new Util(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, util.States);
        states_spinner = (Spinner) findViewById(R.id.android_material_design_spinner);
        states_spinner.setAdapter(arrayAdapter);

        // Preselects the entry whose code matches the stored state, ignoring case. The loop stops
        // at the first match; if nothing matches, the spinner stays on its first item.
        for (int i = 0; i < util.States_code.length; i++) {
            if (util.States_code[i].compareToIgnoreCase(util.dataBase.get_user_state()) == 0) {
                states_spinner.setSelection(i);
                break;
            }
        }

        NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                .addTestDevice("CE386A66393D654C4BB8D800D4490424")
                .addTestDevice("38959A6EEB1857687AFB38CB07B22EB2")
                .addTestDevice("9261121815430F69D2E598332464F75E")
                .build();
        adView.loadAd(adRequest);

        // Runs after util is created, because it reads the stored username and picture path from
        // util.dataBase.
        init_variable();
    }

    private void init_variable() {
        iv_image = (ImageView) findViewById(R.id.iv_image);
        ed_username = (EditText) findViewById(R.id.ed_username);
        ed_username.setText(util.dataBase.get_username());
        add_new_pic_layout = (LinearLayout) findViewById(R.id.add_new_pic_layout);


        // The picture URL is util.Api_url1 followed by the stored profile path; temp_user is shown
        // while loading and if the load fails.
        Picasso.with(UpdateProfile.this)
                .load(util.Api_url1 + util.dataBase.get_userprofile())
                .placeholder(R.drawable.temp_user)
                .error(R.drawable.temp_user)
                .into(iv_image);

        add_new_pic_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The storage permission is asked for before the chooser opens. If it is denied,
                // the empty listener does nothing and no chooser appears.
                Dexter.withActivity(UpdateProfile.this)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                final CharSequence[] items = {"From Camera", "From Gallary", "Cancel"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateProfile.this);
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Choices are matched by their label text, so the strings
                                        // in items and in these comparisons must stay identical.
                                        if (items[item].equals("From Camera")) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                File photoFile = new File(Environment.getExternalStorageDirectory().getPath(), "photo.jpg");
                                                Uri contentUri = FileProvider.getUriForFile(UpdateProfile.this, "com.rensavo.provider", photoFile);
                                                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                                                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                                            } else {
                                                Uri outputFileUri = Uri.parse("file:///sdcard/photo.jpg");
                                                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                                            }
                                        } else if (items[item].equals("From Gallary")) {
                                            // Opens the crop library's image picker; its result
                                            // comes back with Crop.REQUEST_PICK.
                                            Crop.pickImage(UpdateProfile.this);
                                        } else if (items[item].equals("Cancel")) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                builder.show();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Goes on with the request without first showing the user an
                                // explanation.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        else if (item.getItemId() == R.id.profile_save) {
            // An invalid username is flagged on the field itself, while one below 5 gets a
            // snackbar; only a username that passes both calls update_profile.
            if (!util.isValidedittext(ed_username)) {
                ed_username.setError(Constant.Username_not_valid);
            } else if (util.getcount_edittext(ed_username) < 5) {
                util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.Username_atlist_five_valid);
            } else {
                update_profile();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Three routes. A picked image goes to cropping, a crop result is shown or its error
        // reported, and any other request code returning RESULT_OK is taken as the camera photo.
        // Cancelled picks and cancelled camera results do nothing.
        if (requestCode == Crop.REQUEST_PICK) {
            if (resultCode == RESULT_OK) {
                beginCrop(result.getData());
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult cropResult = CropImage.getActivityResult(result);
            if (resultCode == RESULT_OK) {
                Uri resultUri = cropResult.getUri();
                setimage(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = cropResult.getError();
                util.show_snak(findViewById(R.id.CoordinatorLayout), error.getMessage());
            }
        } else if (resultCode == RESULT_OK) {
            // Camera result: the photo was written to the shared external file
            File photoFile = new File(Environment.getExternalStorageDirectory().getPath(), "photo.jpg");
            Uri selectedImageUri = Uri.fromFile(photoFile);
            beginCrop(selectedImageUri);
        }

    }

    private void beginCrop(Uri source) {
        // An aspect ratio of 2048:2048 is 1:1, so the crop frame is locked square, and the output
        // is capped at 2048 by 2048 pixels; the result returns with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(source)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setMaxCropResultSize(2048, 2048)
                .setAspectRatio(2048, 2048)
                .start(this);
    }

    /**
     * new_picture becomes true only after a cropped image is set. It decides whether
     * update_profile() attaches file.
     */
    boolean new_picture = false;
    File file;

    public void setimage(Uri uri) {
        // A null URI only shows a snackbar, leaving new_picture and file as they were.
        if (uri == null) {
            util.show_snak(findViewById(R.id.CoordinatorLayout), "File not support");
        } else {
            new_picture = true;
            // The file is built from the URI's path, and update_profile uploads this file.
            file = new File(uri.getPath());
            // Drops Picasso's cached copy for this URI, so a new crop saved under the same path is
            // not shown stale.
            Picasso.with(UpdateProfile.this).invalidate(uri);
            Picasso.with(UpdateProfile.this).load(uri).into(iv_image);

        }
    }


    public void update_profile() {
        OkHttpClient client = new OkHttpClient();
        try {
            util.lDialog.show();
            RequestBody requestBody;
            // With a new picture the body is type "2" and adds the file part; otherwise it is type
            // "1" with text fields only. Both carry data, user_data and state_data.
            if (new_picture) {
                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/csv"), file))
                        .addFormDataPart("data", util.dataBase.getusertdata())
                        .addFormDataPart("type", "2")
                        .addFormDataPart("user_data", util.getedittext(ed_username))
                        .addFormDataPart("state_data", util.States_code[states_spinner.getSelectedItemPosition()])
                        .build();
            } else {
                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("data", util.dataBase.getusertdata())
                        .addFormDataPart("type", "1")
                        .addFormDataPart("user_data", util.getedittext(ed_username))
                        .addFormDataPart("state_data", util.States_code[states_spinner.getSelectedItemPosition()])
                        .build();
            }

            // The token is joined to an empty string, which turns it into the String that
            // addHeader takes.
            Request request = new Request.Builder()
                    .url(util.Api_url + "update_profile.php")
                    .addHeader("X-Authorization", "" + util.gettokens())
                    .post(requestBody)
                    .build();

            // enqueue sends the request asynchronously and calls back on a background thread, so
            // store updates and snackbars are posted with runOnUiThread.
            client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request requests, IOException e) {
                    util.lDialog.dismiss();
                    UpdateProfile.this.runOnUiThread(new Runnable() {
                        public void run() {
                            util.nointernet(findViewById(R.id.CoordinatorLayout));
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    util.lDialog.dismiss();
                    try {
                        // The body can be read only once. If it is not valid JSON, control goes to
                        // the catch below, which says that the save failed.
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        // A ResponseCode of 1 means the save succeeded; any other value shows
                        // ResponseMsg from the server.
                        if (jsonObject.getInt("ResponseCode") == 1) {
                            UpdateProfile.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // If user_data is missing, the stack trace is printed, but
                                        // the refresh and the success snackbar below still run.
                                        JSONObject data = jsonObject.getJSONObject("user_data");
                                        util.dataBase.update_profile(data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The static MainActivity.update_profile() is called after the
                                    // local store is updated; this screen stays open, and only a
                                    // snackbar confirms the save.
                                    MainActivity.update_profile();
                                    util.show_snak(findViewById(R.id.CoordinatorLayout), "Profile updated successfully.");
                                }
                            });

                        } else {
                            UpdateProfile.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        util.show_snak(findViewById(R.id.CoordinatorLayout), jsonObject.getString("ResponseMsg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UpdateProfile.this.runOnUiThread(new Runnable() {
                            public void run() {
                                util.show_snak(findViewById(R.id.CoordinatorLayout), Constant.oooops);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        // Only delegates to the superclass; nothing in this screen is released here.
        super.onDestroy();
    }
}
