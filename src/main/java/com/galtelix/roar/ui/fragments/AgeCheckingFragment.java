/*
 * Age gate shown before the rest of the app, with clickable links that open addresses read from
 * Firebase Remote Config. The user picks a birth date in a date picker capped at the current
 * moment. The age is worked out from that date, and the Next button is enabled only at 21 or more,
 * with the same result written to the first-launch preference. On Next, devices at API 22 or lower
 * open MainActivity in a cleared task, while newer ones add TutorialFragment over the screen
 * content. onCreateView must run before any click, because it builds the views and the starting
 * date that the listener reads.
 */
package com.galtelix.roar.ui.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tornerix.androidsdk.aggregator.b;
import com.galtelix.roar.SwVodkaApplication;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.urls.CustomTabLauncher;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.smithworks.scanner.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgeCheckingFragment extends Fragment {
    private TextView birthDateView;
    private Button selectDateButton;
    private Button nextButton;
    /**
     * The pattern keeps the slashes as literal text with spaces around them, so 10 April 2001
     * shows as "04 / 10 / 2001". Locale.US fixes the digits and month order whatever the device
     * locale.
     */
    private SimpleDateFormat dateFormat;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * The last chosen birth date. It seeds the picker each time the picker opens, so the picker
     * reopens on the previous choice.
     */
    private Date birthDate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.trackScreen(getActivity(), "AGE_VERIFICATION");
        b.a("AGE_VERIFICATION", null, null);
        // The link handlers read remoteConfig when clicked, so this must be set before any link is
        // tapped.
        remoteConfig = ((SwVodkaApplication) getActivity().getApplication()).getRemoteConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.age_checking_fragment, container, false);
        dateFormat = new SimpleDateFormat("MM '/' dd '/' yyyy", Locale.US);

        birthDateView = rootView.findViewById(R.id.tv_birth_date);

        // The starting birth date is today with its time fields cleared, so the label first shows
        // the current date.
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        birthDate = today.getTime();
        birthDateView.setText(dateFormat.format(birthDate));

        selectDateButton = rootView.findViewById(R.id.btn_select_date);
        nextButton = rootView.findViewById(R.id.btn_next);
        selectDateButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        TextView textView = rootView.findViewById(R.id.tv_powered_by_roar);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannable = new SpannableStringBuilder(textView.getText());
        // The layout text must hold at least one underlined range, or indexing [0] throws
        // ArrayIndexOutOfBoundsException.
        UnderlineSpan span = spannable.getSpans(0, spannable.length(), UnderlineSpan.class)[0];
        SpanUtils.replaceUnderlineWithLink(spannable, span, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("powered_by_roar_link"));
            }
        });

        textView.setText(spannable);

        textView = rootView.findViewById(R.id.tv_desc);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        spannable = new SpannableStringBuilder(textView.getText());
        // This text needs at least two underlined ranges. In order, the first links to the
        // "sw_vodka_tos_link" value and the second to the "sw_vodka_pp_link" value.
        UnderlineSpan[] spans = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);

        SpanUtils.replaceUnderlineWithLink(spannable, spans[0], new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("sw_vodka_tos_link"));
            }
        });

        SpanUtils.replaceUnderlineWithLink(spannable, spans[1], new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("sw_vodka_pp_link"));
            }
        });

        textView.setText(spannable);

        return rootView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            switch (v.getId()) {
                case R.id.btn_next:
                    params.putString("BUTTON", "NEXT");
                    // Up to API 22 there are no runtime permissions to ask for, so the permission
                    // tutorial is skipped. NEW_TASK with CLEAR_TASK removes this activity from the
                    // back stack.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // The tutorial is added rather than swapped in, so it sits on top of this
                        // fragment's views inside the activity content. It is not put on the back
                        // stack.
                        getFragmentManager().beginTransaction().add(android.R.id.content, new TutorialFragment())
                                .commit();
                    }
                    break;
                case R.id.btn_select_date:
                    params.putString("BUTTON", "SELECT_DATE");
                    // The picker opens on the stored birth date. The lambda captures this
                    // calendar, which is reset to now before the dialog can return a date.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(birthDate);
                    DatePickerDialog dialog = new DatePickerDialog(
                            getContext(), (picker, year, month, dayOfMonth) -> onDateSet(calendar, picker, year, month, dayOfMonth),
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    // The same calendar now holds the current date, used as the upper limit and for the age check
                    calendar.setTime(new Date());
                    // Capping the picker at the current moment keeps future birth dates out, so
                    // the age worked out later cannot come out negative from a future year.
                    dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                    dialog.show();
                    break;
            }
            // This runs for every click. A view id that matches neither case leaves params empty.
            b.a("CLICK_ON", params);
        }

        // Here calendar holds the moment the picker was opened. Subtracting the birth year, the
        // birth month and the birth day less one leaves the completed years in its YEAR field.
        private void onDateSet(Calendar calendar, DatePicker picker, int year, int month, int dayOfMonth) {
            // Starts from now with the time fields cleared, then takes the picked year, month and
            // day, so only the date part differs from the current day.
            Calendar date = Calendar.getInstance();
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.HOUR, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);

            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            birthDateView.setText(dateFormat.format(date.getTime()));

            // Example: born 10 April Y, today 9 April Y+21. Minus Y gives year 21; minus 3 months
            // and 9 days rolls back into year 20, so age is 20. On 10 April it stays 21.
            calendar.add(Calendar.YEAR, -date.get(Calendar.YEAR));
            calendar.add(Calendar.MONTH, -date.get(Calendar.MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, 1 - date.get(Calendar.DAY_OF_MONTH));

            int age = calendar.get(Calendar.YEAR);
            Log.d("AgeCheckingFragment", "onDateSet: " + age);
            // Stored after the age is worked out, so the next time the picker opens it shows this
            // choice.
            birthDate = date.getTime();

            // 21 and above passes. For example, a computed age of 20 disables Next, and 21 enables
            // it.
            boolean enableButton = age >= 21;

            nextButton.setEnabled(enableButton);
            // The first-launch flag is set to true while the age check fails and to false once it
            // passes.
            PrefsHelper.setFirstLaunch(getContext(), !enableButton);
        }
    };
}
