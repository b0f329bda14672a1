/*
 * Declares the remote API as a Retrofit 1 interface, for which Retrofit builds the implementation
 * at run time; each method sends one request to a PHP script under the adapter's endpoint. Every
 * method returns void and hands the raw Response, or the error, to its Callback, so callers parse
 * the body themselves. Each POST sends its HashMap as the request body through the adapter's
 * converter; get_help alone sends none.
 */
package com.rensavo.lib;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

public interface CallWebServices {

	/**
	 * Keys and values are all strings, so numbers and flags must be turned into text first, and
	 * the keys must match the field names the script reads.
	 */
	@POST("/get_data.php")
	public void get_list(@Body HashMap<String, String> values,
						 Callback<Response> cb);
	@POST("/signup.php")
	public void signup(@Body HashMap<String, String> values,
					   Callback<Response> cb);

	@POST("/login.php")
	public void login(@Body HashMap<String, String> values,
					  Callback<Response> cb);

	@POST("/forogotpassword.php")
	public void forogotpassword(@Body HashMap<String, String> values,
					  Callback<Response> cb);
	@POST("/password_change.php")
	public void password_change(@Body HashMap<String, String> values,
								Callback<Response> cb);
	/**
	 * Retrofit 1 needs the Callback as the last parameter of an asynchronous method; on Android it
	 * runs on the main thread by default.
	 */
	@POST("/otp_confirm.php")
	public void otp_confirm(@Body HashMap<String, String> values,
							Callback<Response> cb);
	@POST("/refresh_user.php")
	public void refresh_user(@Body HashMap<String, String> values,
							 Callback<Response> cb);

	@POST("/resend_otp.php")
	public void resend_otp(@Body HashMap<String, String> values,
						   Callback<Response> cb);

	@POST("/get_sms_status.php")
	public void get_sms_status(@Body HashMap<String, String> values,
							   Callback<Response> cb);
	@POST("/app_update.php")
	public void app_update(@Body HashMap<String, String> values,
							   Callback<Response> cb);

	@POST("/set_user_sharename.php")
	public void set_user_sharename(@Body HashMap<String, String> values,
						Callback<Response> cb);
	@POST("/update_user_notification.php")
	public void update_user_notification(@Body HashMap<String, String> values,
								   Callback<Response> cb);
	@POST("/change_number.php")
	public void change_number(@Body HashMap<String, String> values,
												 Callback<Response> cb);
	@POST("/get_user_profile.php")
	public void get_user_profile(@Body HashMap<String, String> values,
								 Callback<Response> cb);
	@POST("/get_livecount.php")
	public void get_livecount(@Body HashMap<String, String> values,
							  Callback<Response> cb);
	@POST("/follow_unfollow.php")
	public void follow_unfollow(@Body HashMap<String, String> values,
								Callback<Response> cb);
	@POST("/like_quotes.php")
	public void like_quotes(@Body HashMap<String, String> values,
								Callback<Response> cb);
	/**
	 * A GET with no body or query parameters: the request carries only the path.
	 */
	@GET("/get_help.php")
	public void get_help(
			Callback<Response> cb);
	@POST("/add_quote.php")
	public void add_quote(@Body HashMap<String, String> values,
						  Callback<Response> cb);
	@POST("/get_quotes.php")
	public void get_quotes(@Body HashMap<String, String> values,
						   Callback<Response> cb);
	@POST("/get_operator.php")
	public void get_operator(@Body HashMap<String, String> values,
						   Callback<Response> cb);
	@POST("/recharge.php")
	public void recharge(@Body HashMap<String, String> values,
						   Callback<Response> cb);
	/**
	 * The Java name differs from the path: refresh reaches ad_refresh.php, while refresh_user
	 * reaches refresh_user.php.
	 */
	@POST("/ad_refresh.php")
	public void refresh(@Body HashMap<String, String> values,
						 Callback<Response> cb);
	@POST("/delete_quote.php")
	public void delete_quote(@Body HashMap<String, String> values,
						   Callback<Response> cb);
	@POST("/new_user.php")
	public void new_user(@Body HashMap<String, String> values,
						 Callback<Response> cb);

}
