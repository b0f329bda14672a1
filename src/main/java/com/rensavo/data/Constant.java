/*
 * Holds the user-facing message strings for input validation, connectivity and recharge errors as
 * public static fields that other code reads directly. The fields are not final, so any caller can
 * reassign a message for the whole process.
 */
package com.rensavo.data;

public class Constant {
    /**
     * Some entries share text: Password_re_enter and Password_not_same hold the same sentence.
     */
    public static String
            Username_not_valid="Please enter valid Username.",
            Password_enter="Please enter valid Password ",
            Password_new_enter="Please enter valid New Password ",
            Password_re_enter="Confirm Password does not match with Password.",
            Enter_re_password="Please enter valid Confirm Password.",
            Password_not_valid="Password not valid",
            No_internet="Sorry!! No Internet Connection.",
            Number_not_valid="Please enter valid number.",
            Otp_not_valid="Please enter valid OTP.",
            Password_not_same="Confirm Password does not match with Password.",
            Password_atlist_five="Password must be at least 5 character long",
            Referal_code="Please enter valid referal code.",
            I_Agree="You must agree with terms and conditions.",
            Username_atlist_five_valid="Username must be at least 5 character long.",
            like_own_sms="You can not like your own sms.",
            sms_null="SMS can't be empty.",
            Current_number_wrong="Current number is wrong.",
            Current_number_valid="Please enter valid current number.",
            New_number_valid="Please enter valid new number.",
            oooops="Ooops!!!",
            success="Success",
            sorry_no_internet_connection="sorry no internet connection",
            Recharge_amount="Recharge amount is not valid.",
            You_are_not_capable="Recharge amount is high from rcharge amount limit.";
}
