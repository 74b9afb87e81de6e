/*
 * Runs the splash screen. onResume starts an InitializeTask on the thread pool while no login
 * result is held. Its callback either stores the returned Zaltaren credentials and hospital place
 * in Hawk, or clears them and shows a blocking warning dialog whose button retries. setupViews
 * builds one round button per ELanguage value, all stacked on the same top-end anchor of
 * languageView with the current language on top. One tap expands the stack, and the next tap picks
 * the tapped language, saves it in Hawk and restarts MainActivity. The hospital card depends on a
 * stored place from a successful login, and onPause cancels any running task.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import es.zaltaren.sdk.ZaltarenSdk;

import app.map.callback.ResultCallback;
import app.map.model.PlaceInfo;
import app.map.model.InitializeResult;
import com.orhanobut.hawk.Hawk;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.activities.MainActivity;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.BaseTask;
import tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks.InitializeTask;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

/**
 * Splash screen that runs InitializeTask, stores the returned Zaltaren credentials and hospital place
 * in Hawk, and offers a stacked language picker built from the ELanguage values.
 */
public class LanguageSplashFragment extends Fragment
{
    private static final String TAG = LanguageSplashFragment.class.getSimpleName();
    /**
     * Set only by newInstance. Its ordinal picks the first highlighted button, and createLoginTask
     * passes it to InitializeTask.
     */
    private ELanguage language;
    private View progressView;
    private View progressContainer;
    /**
     * Login task in flight, or null. Both callbacks reset it to null, and the hospital card starts
     * a new login only while it is null. onPause cancels it but leaves the reference set.
     */
    private BaseTask currentTask;
    /**
     * At most one warning dialog is tracked. dismissDialog closes and forgets it before a new one
     * is built.
     */
    private Dialog dialog = null;
    private ConstraintLayout languageView;
    /**
     * Indexed by ELanguage ordinal, so selectedLanguageIndex addresses both this array and
     * ELanguage.values().
     */
    private Button[] languageButtons;

    /**
     * Stays null until a login succeeds. onResume starts a new login while it is null.
     */
    private InitializeResult loginResult = null;

    /**
     * Ordinal of the highlighted language. It stays 0 until setupViews copies language.ordinal()
     * into it.
     */
    private int selectedLanguageIndex = 0;
    /**
     * Flipped on every language-button tap: true after a tap that opened the stack, false after a
     * tap that picked a language.
     */
    private AtomicBoolean expanded = new AtomicBoolean(false);

    /**
     * Dismisses only a dialog that is still showing, but always drops the reference. A dialog that
     * was merely hidden is just forgotten.
     */
    private void dismissDialog()
    {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    private void startLoginTask()
    {
        // Shows the spinner before the task is created, so the user sees progress at once.
        setProgressVisible(true);
        // Kept so onPause can clear its callback and cancel it.
        currentTask = createLoginTask();
        ((InitializeTask) currentTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the task with a callback that records the outcome in currentTask and loginResult.
     * Both branches clear currentTask first, so the hospital card may start another login
     * afterwards.
     */
    private InitializeTask createLoginTask()
    {
        Log.d(TAG, "constant parameter called");

        ResultCallback<InitializeResult> loginTaskListener = new ResultCallback<InitializeResult>()
        {
            @Override
            public void onError(int code, String reason)
            {
                currentTask = null;
                loginResult = null;

                // Removes anything an earlier success wrote, so the hospital card stops navigating
                // and retries the login instead.
                clearStoredLogin();

                // Hiding progress and building the dialog touch views, so they run through
                // runOnUiThread.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setProgressVisible(false);
                        dismissDialog();

                        // The warning has only an OK button, and OK retries the login. With
                        // setCancelable(false) below, retrying is the only way out.
                        dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
                        ((DuoDialog) dialog).setDialogTitle(getString(R.string.dialog_header_general_error));
                        ((DuoDialog) dialog).setDescription(getString(R.string.dialog_text_general_error));
                        ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_ok));
                        ((DuoDialog) dialog).setNegativeVisible(false);

                        ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener()
                        {
                            @Override
                            public void onAction()
                            {
                                // Hides rather than dismisses. The next failure's dismissDialog
                                // then only drops the reference, because the dialog is no longer
                                // showing.
                                dialog.hide();

                                startLoginTask();
                            }
                        });

                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

                Log.d(TAG, "code : " + code + ", reason : " + reason);
            }

            @Override
            public void onSuccess(InitializeResult result)
            {
                Log.d(TAG, "constant parameter received");
                currentTask = null;
                // Held before validation and reset below if any check fails.
                loginResult = result;

                String zaltarenUser = loginResult.getZaltarenCredentials().getUser();
                String zaltarenPass = loginResult.getZaltarenCredentials().getPassword();
                String lbKey = loginResult.getZaltarenCredentials().getLbKey();
                PlaceInfo place = result.getHospital();

                // All four values are written before the checks below, which is why a failed check
                // must delete them again.
                Hawk.put("zaltarenUser", zaltarenUser);
                Hawk.put("zaltarenPass", zaltarenPass);
                Hawk.put("lbKey", lbKey);
                Hawk.put("hospital", place);

                // Missing data or a rejected Zaltaren key makes the login invalid
                if (zaltarenUser == null || zaltarenPass == null || !ZaltarenSdk.configuration().setApiKey(zaltarenUser, zaltarenPass) || lbKey == null || place == null)
                {
                    // Removes the four keys just written, so the hospital card falls back to a new
                    // login instead of navigating, and onResume starts one.
                    clearStoredLogin();
                    loginResult = null;

                    // Replaces any earlier warning so that only one dialog is tracked.
                    dismissDialog();

                    // Same retry-only warning as in onError.
                    dialog = new DuoDialog(getActivity(), DuoDialog.DialogType.WARNING);
                    ((DuoDialog) dialog).setDialogTitle(getString(R.string.dialog_header_general_error));
                    ((DuoDialog) dialog).setDescription(getString(R.string.dialog_text_general_error));
                    ((DuoDialog) dialog).setPositiveText(getString(R.string.dialog_button_ok));
                    ((DuoDialog) dialog).setNegativeVisible(false);

                    ((DuoDialog) dialog).setPositiveListener(new DuoDialog.ActionListener()
                    {
                        @Override
                        public void onAction()
                        {
                            dialog.hide();

                            startLoginTask();
                        }
                    });

                    dialog.setCancelable(false);
                    dialog.show();
                }

                // Progress is hidden whether or not validation passed.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setProgressVisible(false);
                    }
                });
            }
        };

        // Passes the language given to newInstance, not one picked later on the buttons.
        return new InitializeTask(getContext(), loginTaskListener, language);
    }

    /**
     * Stores the language directly in the field that setupViews and createLoginTask read.
     */
    public static LanguageSplashFragment newInstance(ELanguage language)
    {
        LanguageSplashFragment fragment = new LanguageSplashFragment();
        fragment.language = language;
        return fragment;
    }

    /**
     * Wires the progress views, builds the language stack and binds the three card listeners.
     */
    private void setupViews(View v)
    {
        progressView = v.findViewById(R.id.progress);
        // The higher Z draws the spinner above its semi-transparent container.
        progressView.setZ(1500);

        progressContainer = v.findViewById(R.id.progress_container);
        progressContainer.setZ(1400);

        languageView = v.findViewById(R.id.language_view);
        // One slot per enum value, filled in ordinal order by the loop below.
        languageButtons = new Button[ELanguage.values().length];
        for (int i = 0; i < ELanguage.values().length; i++)
        {
            final ELanguage languageEnum = ELanguage.values()[i];
            Button languageButton = new Button(getActivity());
            // ConstraintSet refers to views by id, so a button created in code needs a generated
            // one.
            languageButton.setId(View.generateViewId());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                languageButton.setBackground(getResources().getDrawable(R.drawable.shape_circle_light, getActivity().getTheme()));
                languageButton.setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
            }
            else
            {
                languageButton.setBackground(getResources().getDrawable(R.drawable.shape_circle_light));
                languageButton.setTextColor(getActivity().getResources().getColor(R.color.textcolor));
            }

            languageButton.setElevation(0);
            // The tag lets the shared click handler recover which language was tapped.
            languageButton.setTag(languageEnum);

            languageButton.setText(languageEnum.toString());

            ConstraintSet set = new ConstraintSet();
            // Each button is inserted at child index 0 and gets the same top-end constraint, so
            // all buttons overlap until they are expanded.
            languageView.addView(languageButton, 0);
            // The set is cloned after addView so that it includes the new button.
            set.clone(languageView);

            set.connect(languageButton.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 5);
            set.connect(languageButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 1);

            set.applyTo(languageView);

            // Width and height come from the same dimension, which makes the button square.
            languageButton.setHeight((int) getResources().getDimension(R.dimen.height_button_xxsmall));
            languageButton.setWidth((int) getResources().getDimension(R.dimen.height_button_xxsmall));

            languageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Animates the layout changes made below inside languageView.
                    TransitionManager.beginDelayedTransition(languageView);

                    // Flipped first: a tap on the collapsed stack expands it, and a tap while it
                    // is expanded selects the tapped button's language.
                    expanded.set(!expanded.get());

                    final ELanguage languageEnum = (ELanguage) v.getTag();

                    if (expanded.get())
                    {
                        expandLanguageButtons();
                    }
                    else
                    {
                        // The old selection reverts to the light circle and the tapped one gets
                        // the dark circle. The M branches use the theme-aware getDrawable and
                        // getColor overloads added in API 23.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            languageButtons[selectedLanguageIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_light, getActivity().getTheme()));
                            languageButtons[selectedLanguageIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
                        }
                        else
                        {
                            languageButtons[selectedLanguageIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_light));
                            languageButtons[selectedLanguageIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor));
                        }
                        selectedLanguageIndex = languageEnum.ordinal();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            languageButtons[selectedLanguageIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark, getActivity().getTheme()));
                            languageButtons[selectedLanguageIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
                        }
                        else
                        {
                            languageButtons[selectedLanguageIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark));
                            languageButtons[selectedLanguageIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor));
                        }

                        // Saves the enum's toString text, the same text shown on the button.
                        Hawk.put("hawkLanguage", ELanguage.values()[selectedLanguageIndex].toString());

                        // Raised so that the chosen button draws on top once the stack collapses.
                        v.bringToFront();

                        collapseLanguageButtons();

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task before it is brought forward.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            languageButtons[i] = languageButton;
        }

        // The initial highlight follows the language field. Because of bringToFront, the current
        // language is the visible top of the stack.
        selectedLanguageIndex = language.ordinal();
        languageButtons[selectedLanguageIndex].bringToFront();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            languageButtons[selectedLanguageIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark, getActivity().getTheme()));
            languageButtons[selectedLanguageIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor, getActivity().getTheme()));
        }
        else
        {
            languageButtons[selectedLanguageIndex].setBackground(getResources().getDrawable(R.drawable.shape_circle_dark));
            languageButtons[selectedLanguageIndex].setTextColor(getActivity().getResources().getColor(R.color.textcolor));
        }

        languageView.requestLayout();

        v.findViewById(R.id.image_button_kiosk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.KIOSK));
            }
        });

        v.findViewById(R.id.card_view_hospital).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A stored hospital means an earlier login succeeded. Without one, the tap retries
                // the login, unless one is still running.
                PlaceInfo place = Hawk.get("hospital", null);
                if (place != null)
                {
                    // Navigation uses the stored place's category id and coordinates.
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.NAVIGATION, place.getCategoryId(), null, place.getLatitude(), place.getLongitude()));
                }
                else if (currentTask == null)
                {
                    startLoginTask();
                }
            }
        });

        v.findViewById(R.id.card_view_useful_information).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.USEFULINFORMATION));
            }
        });
    }

    /**
     * Deletes exactly the four keys that onSuccess writes. The saved hawkLanguage value is kept.
     */
    private void clearStoredLogin()
    {
        Hawk.delete("zaltarenUser");
        Hawk.delete("zaltarenPass");
        Hawk.delete("lbKey");
        Hawk.delete("hospital");
    }

    /**
     * Switches the spinner at once, then fades the container. When showing, the container starts
     * GONE, fades toward 0.5 alpha and becomes VISIBLE when the fade ends. When hiding, it starts
     * VISIBLE, fades to 0 and becomes GONE at the end.
     */
    private void setProgressVisible(final boolean visible)
    {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressContainer.animate().setDuration(shortAnimTime).alpha(visible ? 0.5f : 0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPause()
    {
        // Closes any warning so that it does not outlive the paused screen.
        dismissDialog();
        if (currentTask != null)
        {
            // The callback is cleared before cancel(true), and progress is hidden only when a task
            // was pending.
            currentTask.clearCallback();
            currentTask.cancel(true);
            setProgressVisible(false);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starts a login on each resume until one succeeds. This covers both the first display and
        // a return after onPause cancelled a task.
        if (loginResult == null)
            startLoginTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Every button except the last animates back to languageView's translationY. The last button
     * never moves in either direction, so it stays at the anchor.
     */
    public void collapseLanguageButtons()
    {
        for (int i = 0; i < languageButtons.length - 1; i++)
        {
            languageButtons[i].animate().translationYBy(languageButtons[i].getTranslationY());
            languageButtons[i].animate().translationY(languageView.getTranslationY());
        }
    }

    /**
     * Button i moves to languageView's translationY plus (height + 20) times (count - i - 1). For
     * example, with three buttons 60 high, index 0 goes to 160, index 1 to 80, and index 2 stays
     * put, so index 0 ends lowest.
     */
    public void expandLanguageButtons()
    {
        for (int i = 0; i < languageButtons.length - 1; i++)
        {
            languageButtons[i].animate().translationYBy(languageView.getTranslationY());
            languageButtons[i].animate().translationY(languageView.getTranslationY() + (languageButtons[i].getHeight() + 20) * (languageButtons.length - i - 1));
        }
    }
}
