/*
 * Collects a phone number for sign-up verification. The country code is first read from the app
 * config through TFGlobal. It picks the flag image and the prefix label, and a country picked in
 * CountrySelectActivity replaces it. A text watcher keeps the number field to digits and dots, and
 * it enables the next button only while the field holds text. That button hands the host's
 * SignUpListener the prefix followed by the typed digits. The listener is bound in onAttach and
 * cleared in onDetach, so clicks after detach do nothing.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.CountrySelectActivity;
import com.obderen.traderflip.activity.WebviewActivity;
import com.obderen.traderflip.lib.CountryToPhonePrefix;
import com.obderen.traderflip.lib.TFGlobal;

import java.text.MessageFormat;

public class EnterPhoneFragment extends Fragment {

    private EditText mPhone;
    /**
     * Country code that picks the flag and the prefix; it is set in onCreateView from config and
     * again whenever the picker returns a country.
     */
    private String mCountryCode = "";
    private TextView mNextButton;
    private SignUpListener mListener;

    private static final String TAG = "enterPhoneFragment";
    /**
     * Request code passed to startActivityForResult, so onActivityResult can tell the country
     * picker's reply apart from other results.
     */
    private static final int COUNTRY_CODE_RESULT = 17;

    public EnterPhoneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_phone, container, false);

        // find the view buttons
        mNextButton = (TextView) view.findViewById(R.id.next_button);
        mPhone = (EditText) view.findViewById(R.id.phone_number);

        mPhone.addTextChangedListener(new TextWatcher() {

            // Last filtered text that was written back, so text that is already filtered is not
            // written again.
            String current = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // keep only digits and dots
                String input = s.toString().replaceAll("[^0-9.]", "");

                // Text equal to what was last written back needs no rewrite; any other change,
                // including a typed letter, is written back in filtered form.
                if (!s.toString().equals(current)) {

                    // The watcher is detached while writing back, since setText would otherwise
                    // call this method again from inside itself.
                    mPhone.removeTextChangedListener(this);

                    current = input;

                    mPhone.setText(input);

                    // Places the cursor after the last character so typing continues at the end.
                    mPhone.setSelection(input.length());

                    mPhone.addTextChangedListener(this);

                    // The button state follows whether any digit or dot is left; an entry of only
                    // letters empties the field and disables the button.
                    if (input.length() > 0) {
                        toggleNextButton(true);
                    } else {
                        toggleNextButton(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable edit) {

            }
        });

        // The initial code must be set before the two calls below, which both read it.
        mCountryCode = TFGlobal.getInstance(getActivity()).getConfig().getCountryCode();



        // show the country flag and phone prefix
        setCountryFlag(view);
        setCountryPhonePrefix(view);

        LinearLayout countryCodeButton = (LinearLayout) view.findViewById(R.id.country_code_button);
        countryCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open country select activity
                Intent i = new Intent(getActivity().getBaseContext(), CountrySelectActivity.class);
                // The current code is passed so the picker can preselect it; the picker's reply
                // comes back under the same extra name.
                i.putExtra("defaultCountryCode", mCountryCode);
                startActivityForResult(i, COUNTRY_CODE_RESULT);
            }
        });

        TextView whyVerifyLink = (TextView) view.findViewById(R.id.why_verify_phone);
        // Makes the "why verify" link open the FAQ page in a WebviewActivity titled with the phone
        // verification string.
        registerWebviewClickListener(
                whyVerifyLink,
                R.string.phone_verification,
                "https://help.example/static/help/faq.html#verify-phone");

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, String.valueOf(requestCode));
        if (requestCode == COUNTRY_CODE_RESULT) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // The user picked a country.
                mCountryCode = data.getStringExtra("defaultCountryCode");
                setCountryFlag(getView());
                setCountryPhonePrefix(getView());
            }
        }
    }

    /**
     * Registers the given {@code view} to open a {@link WebviewActivity}
     * with the given {@code url}, when clicked.
     */
    private void registerWebviewClickListener(View view, int title, final String url) {
        Resources res = getResources();
        // The title is resolved once, when the listener is registered, and reused for every click.
        final String titleText = String.format(res.getString(title));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", titleText);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // The host activity must implement SignUpListener; if it does not, the cast fails and
            // is rethrown with a message naming the activity. On success the activity's title is
            // set.
            mListener = (SignUpListener) activity;
            activity.setTitle(R.string.phone_verification);
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement SignInListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    private void setCountryFlag(View view) {
        ImageView countryFlag = (ImageView) view.findViewById(R.id.country_flag);
        // Looks up, in this app's package, a drawable whose name CountryToPhonePrefix derives from
        // the country code.
        int resId = getResources().getIdentifier(
                CountryToPhonePrefix.getCountryFlagFileName(mCountryCode),
                "drawable",
                getActivity().getPackageName());
        countryFlag.setImageResource(resId);
    }

    private void setCountryPhonePrefix(View view) {
        // Any exception while looking up or showing the prefix leaves the label as it was and
        // shows an invalid-country toast instead.
        try {
            String countryPrefix = CountryToPhonePrefix.prefixFor(mCountryCode);
            TextView countryPrefixView = (TextView) view.findViewById(R.id.phone_country_code);
            countryPrefixView.setText(countryPrefix);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.invalid_country_selected, Toast.LENGTH_LONG).show();
        }
    }

    private void toggleNextButton(boolean on) {
        if(on) {
            mNextButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            // A new click listener is installed on every enabling call. It reads mCountryCode and
            // the field at click time, so a country picked after typing still counts. A prefix P
            // and the digits "5551234" are sent as P directly followed by "5551234".
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        String countryPrefix = CountryToPhonePrefix.prefixFor(mCountryCode);
                        mListener.onVerifyPhone(countryPrefix + mPhone.getText().toString());
                    }
                }
            });
        } else {
            mNextButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            // Clearing the listener makes taps on the grayed button do nothing.
            mNextButton.setOnClickListener(null);
        }
    }

    /**
     * Splits a digit string into a 3-digit area code, a 3-digit prefix and the rest, and formats
     * only the parts present: "5551234567" gives "(555) 123-4567", "5551" gives "(555) 1", and
     * "55" stays "55".
     */
    private String formatUSPhoneNumber(String s) {
        String areaCode = "";
        String prefix = "";
        String number = "";

        if(s.length() >= 3) {
            areaCode = s.substring(0, 3);
        } else {
            areaCode = s;
        }

        if(s.length() > 3){
            if(s.length() >= 6) {
                prefix = s.substring(3, 6);
            } else {
                prefix = s.substring(3);
            }
        }

        if(s.length() > 6){
            number = s.substring(6);
        }

        if(!number.isEmpty()) {
            s = MessageFormat.format("({0}) {1}-{2}", areaCode, prefix, number);
        } else if(!prefix.isEmpty()) {
            s = MessageFormat.format("({0}) {1}", areaCode, prefix, number);
        } else {
            s = MessageFormat.format("{0}", areaCode);
        }

        return s;
    }
}
