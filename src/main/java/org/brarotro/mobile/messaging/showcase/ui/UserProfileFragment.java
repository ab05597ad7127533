/*
 * Shows the messaging user's profile fields and the device installation's attributes as an
 * editable list, and sends the edits to the messaging SDK. onCreate starts a user fetch, and
 * onActivityCreated builds the adapter, fills it from the SDK's current user and installation,
 * then refreshes it once the installation has been fetched. Tapping a row opens a dialog chosen by
 * the row's type. Confirming writes the value through the adapter into the fragment's working user
 * or installation object, which resetData replaces with an empty one after every load, so each
 * collects only the edits made since. Leaving by the home button or the back key goes straight
 * back when nothing is pending; otherwise it offers to sync, and syncData issues the installation
 * save and the user save without waiting for either.
 */
package org.brarotro.mobile.messaging.showcase.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.brarotro.mobile.messaging.CustomAttributeValue;
import org.brarotro.mobile.messaging.Installation;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.SuccessPending;
import org.brarotro.mobile.messaging.User;
import org.brarotro.mobile.messaging.UserAttributes;
import org.brarotro.mobile.messaging.UserIdentity;
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError;
import org.brarotro.mobile.messaging.mobileapi.Result;
import org.brarotro.mobile.messaging.showcase.R;
import org.brarotro.mobile.messaging.util.DateTimeUtil;
import org.brarotro.mobile.messaging.util.StringUtils;

/**
 * Implements the key listener so the root view can catch the back key and check for unsaved edits
 * before leaving.
 */
public class UserProfileFragment
        extends Fragment
        implements View.OnKeyListener {

    /**
     * Kept from onCreateView so onActivityCreated can find the list view inside it.
     */
    private View rootView;
    private BroadcastReceiver receiver;
    /**
     * The progress dialog most recently shown; its cancel listener sets this to null, which is why
     * dismissProgress checks for null first.
     */
    private ProgressDialog progressDialog;
    /**
     * Working user that collects unsent edits; hasUserDataToReport and saveUser both read it, and
     * resetData replaces it.
     */
    private User user;
    /**
     * Working installation that collects unsent device edits, read the same way by
     * hasInstallationDataToReport and saveInstallation.
     */
    private Installation installation;
    /**
     * Null until onActivityCreated; fetchUser is started earlier in onCreate, so resetData must
     * tolerate a missing adapter.
     */
    private UserProfileAdapter adapter;

    /**
     * Opens the dialog that fits the kind of value in the tapped row, or starts an action for the
     * action rows.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Boolean rows are single choices. The last four types are action rows rather than
            // values.
            final UserProfileAdapter.UserProfileField field = (UserProfileAdapter.UserProfileField) parent.getItemAtPosition(position);
            switch (field.getType()) {
                case UserProfileAdapter.TYPE_STRING:
                case UserProfileAdapter.TYPE_NUMBER:
                    showFieldEditDialog(field);
                    break;
                case UserProfileAdapter.TYPE_DATE:
                    showDateFieldDialog(field);
                    break;
                case UserProfileAdapter.TYPE_BOOLEAN:
                    // The gender row is matched by its title, so it offers the gender choices;
                    // every other boolean row offers true or false.
                    if (getString(R.string.pref_title_gender).equals(field.getKey())) {
                        showSingleChoiceDialog(field, R.array.gender_array);
                    } else {
                        showSingleChoiceDialog(field, R.array.true_false_array);
                    }
                    break;
                case UserProfileAdapter.TYPE_NEW_FRAGMENT:
                    // The activity can be null while the fragment is detached, so the new screen
                    // is only started while it is attached.
                    if (getActivity() != null) {
                        getActivity().startActivity(new Intent(getActivity(), CustomEventsActivity.class));
                    }
                    break;
                case UserProfileAdapter.TYPE_DEPERSONALIZE:
                    showDepersonalizeDialog();
                    break;
                case UserProfileAdapter.TYPE_NEW_USER_ITEM:
                    showCustomTypeDialog(false);
                    break;
                case UserProfileAdapter.TYPE_NEW_DEVICE_ITEM:
                    showCustomTypeDialog(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the value type picked for a new user attribute: the list index is used as an index
     * into CustomAttributeValue.Type.values(), so the custom_data_types array has to list the
     * types in enum declaration order.
     */
    private final DialogInterface.OnClickListener customTypeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which < 0 || which >= CustomAttributeValue.Type.values().length) {
                Toast.makeText(getActivity(), R.string.invalid_custom_type, Toast.LENGTH_SHORT).show();
            }
            // Date and Boolean have their own dialogs; every other type uses the free-text dialog.
            // False sends the new attribute to the working user.
            CustomAttributeValue.Type type = CustomAttributeValue.Type.values()[which];
            if (type == CustomAttributeValue.Type.Date) {
                showNewDateCustomFieldDialog(false);
            } else if (type == CustomAttributeValue.Type.Boolean) {
                showBooleanCustomFieldDialog(false);
            } else {
                showCustomFieldDialog(type, false);
            }
        }
    };

    /**
     * Same as customTypeListener except that it passes true, which sends the new attribute to the
     * working installation.
     */
    private final DialogInterface.OnClickListener customTypeListenerWithValue = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which < 0 || which >= CustomAttributeValue.Type.values().length) {
                Toast.makeText(getActivity(), R.string.invalid_custom_type, Toast.LENGTH_SHORT).show();
            }
            CustomAttributeValue.Type type = CustomAttributeValue.Type.values()[which];
            if (type == CustomAttributeValue.Type.Date) {
                showNewDateCustomFieldDialog(true);
            } else if (type == CustomAttributeValue.Type.Boolean) {
                showBooleanCustomFieldDialog(true);
            } else {
                showCustomFieldDialog(type, true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view has to be focusable in touch mode to receive key events, otherwise onKey
        // would never see the back key.
        rootView = inflater.inflate(R.layout.user_data_fragment, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_data, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the home
        // and sync items would do nothing.
        setHasOptionsMenu(true);
        // Starts with an empty user so the has-data checks work before the fetch answers.
        user = new User();
        fetchUser();
    }

    /**
     * Returns the installation the SDK holds locally; it is read again after each server call to
     * refresh the list.
     */
    private Installation loadInstallation() {
        return MobileMessaging.getInstance(getActivity()).getInstallation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        // This value only feeds the adapter below, because resetData replaces the field with an
        // empty installation straight after.
        installation = loadInstallation();

        adapter = new UserProfileAdapter(getActivity());
        resetData(MobileMessaging.getInstance(getActivity()).getUser(), installation);

        final ListView listView = rootView.findViewById(R.id.list_view_user_data);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickListener);
        }

        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).setToolbarTitle(getString(R.string.screen_title_user));
        }

        // Refreshes the list when the server answers; on failure the list keeps the locally held
        // data.
        MobileMessaging.getInstance(getActivity()).fetchInstallation(new MobileMessaging.ResultListener<Installation>() {
            @Override
            public void onResult(Result<Installation, MobileMessagingError> result) {
                if (result.isSuccess()) {
                    installation = result.getData();
                    resetData(MobileMessaging.getInstance(getActivity()).getUser(), installation);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Puts back the settings title that onActivityCreated replaced.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).setToolbarTitle(getString(R.string.screen_title_settings));
        }
    }

    /**
     * The flag only picks the listener: true leads to an attribute on the installation, false to
     * one on the user.
     */
    private void showCustomTypeDialog(boolean isDevice) {
        final DialogInterface.OnClickListener caller;
        if (isDevice) {
            caller = customTypeListenerWithValue;
        } else {
            caller = customTypeListener;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.user_data_custom_choose_value_type)
                .setItems(R.array.custom_data_types, caller)
                .show();
    }

    private void showFieldEditDialog(final UserProfileAdapter.UserProfileField field) {
        View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.user_data_field_dialog, null);
        final EditText input = dialogContent.findViewById(R.id.edit_text_field_value);
        if (field.getHint() != null) {
            input.setHint(field.getHint());
        }

        // Prefills the current value and selects all of it, so typing replaces it.
        input.setText(field.toString());
        input.setSelection(0, input.getText().length());

        // For a number field only the keyboard changes, and the text is still saved as a string.
        if (field.getType() == UserProfileAdapter.TYPE_NUMBER) {
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Called before show(), but the focus request is posted, so it runs once the dialog is on
        // screen.
        focusAndShowKeyboard(input);
        new AlertDialog.Builder(getActivity()).setTitle(field.getKey()).setView(dialogContent)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A phone number must be blank or parse to a positive long; otherwise a toast
                    // is shown and nothing is saved, while the button still closes the dialog.
                    if (adapter.isMsisdn(field)) {
                        if (!isValidPhoneNumber(input.getText().toString())) {
                            return;
                        }
                    }
                    CustomAttributeValue value = null;
                    // Text starts as a String. For custom attribute rows it is converted to the
                    // type of the existing value, and if that conversion throws, the message is
                    // shown and nothing is saved. Empty text becomes null, which clears the field.
                    Object val = input.getText().toString();
                    if (!((String) val).isEmpty()) {
                        if (field.isCustomAttributeField()) {
                            try {
                                value = new CustomAttributeValue((String) val, field.getCustomAttributeValue().getType());
                                val = value;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    } else {
                        val = null;
                    }
                    field.setValue(val);
                    saveField(field);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    field.setValue(null);
                    saveField(field);
                }
            })
            .show();
    }

    /**
     * Works out which entry to pre-check, then saves as soon as an entry is tapped; there is no OK
     * button.
     */
    private void showSingleChoiceDialog(final UserProfileAdapter.UserProfileField field, final int arrayResourceId) {
        final List<String> values = Arrays.asList(getResources().getStringArray(arrayResourceId));
        int checkedItem = -1;
        Object value = field.getValue();
        // A Gender enum is turned into its name so it can be compared with the array strings, but
        // only when the array holds that exact name.
        if (value instanceof UserAttributes.Gender) {
            UserAttributes.Gender object = (UserAttributes.Gender) field.getValue();
            if (object != null && field.isUserProfileField() && values.contains(object.name())) {
                value = object.name();
            }
        }
        if (value != null) {
            // A failed comparison stops the search and leaves the checked item as found so far.
            try {
                for (int i = 0; i < values.size(); i++) {
                    Boolean matches = null;
                    // For custom values the entry text goes through Boolean.valueOf. For example,
                    // with entries "true","false" and a stored false, index 0 gives true and does
                    // not match, index 1 matches, so index 1 is checked.
                    if (value instanceof CustomAttributeValue) {
                        matches = Boolean.valueOf(values.get(i)) == ((CustomAttributeValue) value).booleanValue();
                    }
                    if (value instanceof String) {
                        matches = values.get(i).equalsIgnoreCase((String) value);
                    }
                    if (matches != null) {
                        if (matches) {
                            checkedItem = i;
                            break;
                        }
                    } else {
                        // A value of any other type leaves matches null, so the first entry is
                        // checked.
                        checkedItem = i;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(field.getKey())
                .setCancelable(true)
                .setSingleChoiceItems(arrayResourceId, checkedItem, (dialogInterface, i) -> onSingleChoiceSelected(values, field, dialogInterface, i))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        field.setValue(null);
                        saveField(field);
                    }
                })
                .show();
    }

    /**
     * Converts the tapped entry into the value type the field uses, then saves the field and
     * closes the dialog. An empty entry clears the field.
     */
    private void onSingleChoiceSelected(List<String> values, UserProfileAdapter.UserProfileField field, DialogInterface dialogInterface, int i) {
        Object value;
        String currentValue = values.get(i);
        if (!currentValue.isEmpty()) {
            if (field.isUserProfileField() && getString(R.string.pref_title_gender).equals(field.getKey())) {
                // Gender rows of the user profile store the enum from parseGender rather than the
                // text.
                value = parseGender(currentValue);
            } else if (field.isCustomAttributeField()) {
                try {
                    value = new CustomAttributeValue(currentValue, field.getCustomAttributeValue().getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    dialogInterface.dismiss();
                    // If the conversion fails, the raw string is kept as the value and still saved
                    // below.
                    value = currentValue;
                }
            } else {
                value = currentValue;
            }
        } else {
            value = null;
        }
        field.setValue(value);
        saveField(field);
        dialogInterface.dismiss();
    }

    /**
     * Accepts the one-letter or full-word form in any case, for example "female" gives Female;
     * anything else returns null, which clears the field.
     */
    private UserAttributes.Gender parseGender(String selectedValue) {
        if (selectedValue.equalsIgnoreCase("F") || selectedValue.equalsIgnoreCase("Female")) {
            return UserAttributes.Gender.Female;
        }
        if (selectedValue.equalsIgnoreCase("M") || selectedValue.equalsIgnoreCase("Male")) {
            return UserAttributes.Gender.Male;
        }
        return null;
    }

    /**
     * Posting defers focus and the keyboard request until after the current work on the UI thread,
     * when the dialog is showing. The return value only says whether the runnable was queued.
     */
    private boolean focusAndShowKeyboard(final EditText input) {
        return input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
    }

    /**
     * Only the local working objects and the list change here; nothing reaches the server until
     * syncData.
     */
    private void saveField(UserProfileAdapter.UserProfileField field) {
        if (field.isDeviceField()) {
            adapter.updateInstallationWithField(installation, field);
        } else {
            adapter.updateUserDataWithField(user, field);
        }
        adapter.notifyDataSetChanged();
    }

    private void showDateFieldDialog(final UserProfileAdapter.UserProfileField field) {
        View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.user_data_field_date_dialog, null);
        final DatePicker picker = dialogContent.findViewById(R.id.date_picker_field_custom_value);
        new AlertDialog.Builder(getActivity()).setTitle(field.getKey()).setView(dialogContent)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only year, month and day are set, so the time of day stays at the current
                    // time. DatePicker months are zero-based, as Calendar expects.
                    Calendar cal = Calendar.getInstance();
                    cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    field.setValue(new CustomAttributeValue(cal.getTime()));
                    saveField(field);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    field.setValue(null);
                    saveField(field);
                }
            })
            .show();
    }

    /**
     * Builds an identity only from the identity fields this user has set (external id, emails,
     * phones) and personalizes the device with it.
     */
    private void showSwitchUserDialog(final User user) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_switch_device_to_another_user)
                .setMessage(R.string.dialog_message_switch_device_to_another_user)
                .setPositiveButton(R.string.dialog_switch_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        UserIdentity userIdentity = new UserIdentity();
                        if (user.containsField("externalUserId")) {
                            userIdentity.setExternalUserId(user.getExternalUserId());
                        }
                        if (user.containsField("emails")) {
                            userIdentity.setEmails(user.getEmails());
                        }
                        if (user.containsField("phones")) {
                            userIdentity.setPhones(user.getPhones());
                        }

                        // With no identity fields set, no call is made and the screen simply
                        // closes.
                        if (userIdentity.hasDataToReport()) {
                            MobileMessaging.getInstance(getActivity()).personalize(userIdentity, null, true, new MobileMessaging.ResultListener<User>() {
                                @Override
                                public void onResult(Result<User, MobileMessagingError> result) {
                                    // The list is reset even when the call fails; if the result
                                    // holds no user, resetData skips the adapter but still empties
                                    // the working objects.
                                    resetData(result.getData(), loadInstallation());
                                    dismissProgress();
                                    if (result.isSuccess()) {
                                        navigateBack();
                                    } else {
                                        Toast.makeText(getActivity(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            dismissProgress();
                            navigateBack();
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgress();
                    }
                })
                .show();
    }

    private void showDepersonalizeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_depersonalize)
                .setMessage(R.string.dialog_message_depersonalize)
                .setPositiveButton(R.string.user_data_depersonalize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only on success are the list and working objects reloaded from the SDK;
                        // on failure the error message is shown and the screen stays open.
                        MobileMessaging.getInstance(getActivity()).depersonalize(new MobileMessaging.ResultListener<SuccessPending>() {
                            @Override
                            public void onResult(Result<SuccessPending, MobileMessagingError> result) {
                                dismissProgress();
                                if (result.isSuccess()) {
                                    resetData(MobileMessaging.getInstance(getActivity()).getUser(), loadInstallation());
                                    navigateBack();
                                } else {
                                    Toast.makeText(getActivity(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgress();
                    }
                })
                .show();
    }

    /**
     * Finds the key box and queues focus and the keyboard for it, so typing the key can start at
     * once.
     */
    private EditText findCustomKeyEditText(View dialogContent) {
        final EditText keyView = dialogContent.findViewById(R.id.edit_text_field_custom_key);
        focusAndShowKeyboard(keyView);
        return keyView;
    }

    /**
     * Shared OK/Cancel dialog; Cancel discards the input without a callback.
     */
    private void showDialog(View dialogContent, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * No entry is shown as checked, yet selection starts at the first entry, so OK without a tap
     * stores that first entry. An empty key makes OK do nothing, without a message.
     */
    private void showBooleanCustomDialog(final boolean user, View dialogContent) {
        final EditText keyView = findCustomKeyEditText(dialogContent);
        final List<String> values = Arrays.asList(getResources().getStringArray(R.array.true_false_array));
        // A mutable holder that the lambda and the OK listener can share, since both need final
        // references.
        final AtomicReference<String> selection = new AtomicReference<>(values.get(0));
        new AlertDialog.Builder(getActivity())
                .setView(dialogContent)
                .setCancelable(true)
                .setSingleChoiceItems(R.array.true_false_array, -1, (dialogInterface, i) -> storeSelection(selection, values, dialogInterface, i))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(keyView.getText())) {
                            addCustomField(user, keyView.getText().toString(), selection.get(), CustomAttributeValue.Type.Boolean);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void storeSelection(AtomicReference<String> selection, List<String> values, DialogInterface dialogInterface, int i) {
        selection.set(values.get(i));
    }


    /**
     * Starts the picker at today and hides the keyboard whenever the picker is touched or changed,
     * so the keyboard opened for the key box does not cover the picker.
     */
    private void showNewDateCustomFieldDialog(boolean user) {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.user_data_new_custom_field_date_dialog, null);
        EditText keyView = findCustomKeyEditText(dialogContent);
        DatePicker picker = dialogContent.findViewById(R.id.date_picker_field_custom_value);

        Calendar cal = Calendar.getInstance();
        picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker picker, int year, int month, int dayOfMonth) {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(dialogContent.getWindowToken(), 0);
                }
            }
        });

        picker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                keyView.clearFocus();
                if (imm != null) {
                    imm.hideSoftInputFromWindow(dialogContent.getWindowToken(), 0);
                }
                // Returning false lets the picker still handle the touch itself.
                return false;
            }
        });
        showDialog(dialogContent, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar cal = Calendar.getInstance();
                cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                // The date is turned into an ISO 8601 string so addCustomField can parse it back
                // into a Date value.
                addCustomField(user, keyView.getText().toString(), DateTimeUtil.ISO8601DateToString(cal.getTime()), CustomAttributeValue.Type.Date);
            }
        });
    }

    private void showCustomFieldDialog(CustomAttributeValue.Type type, boolean user) {
        View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.user_data_custom_field_dialog, null);
        EditText keyView = findCustomKeyEditText(dialogContent);
        EditText valueView = dialogContent.findViewById(R.id.edit_text_field_custom_value);
        // Only the keyboard changes; the text is still parsed according to the type in
        // addCustomField.
        if (type == CustomAttributeValue.Type.Number) {
            valueView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
        showDialog(dialogContent, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addCustomField(user, keyView.getText().toString(), valueView.getText().toString(), type);
            }
        });
    }


    /**
     * Reuses the free-text layout with the value box hidden, because the boolean is picked from a
     * list instead.
     */
    private void showBooleanCustomFieldDialog(boolean user) {
        View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.user_data_custom_field_dialog, null);
        findCustomKeyEditText(dialogContent);
        EditText valueView = dialogContent.findViewById(R.id.edit_text_field_custom_value);
        valueView.setVisibility(View.GONE);
        showBooleanCustomDialog(user, dialogContent);
    }

    /**
     * An empty key is refused with a toast. An empty value adds a row with no value and removes
     * the attribute from the target; a value that cannot be parsed to the type shows the error and
     * adds nothing. A true flag targets the installation, false the user.
     */
    private void addCustomField(boolean user, String key, String value, CustomAttributeValue.Type type) {
        if (key.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_empty_key, Toast.LENGTH_SHORT).show();
            return;
        }
        CustomAttributeValue val = null;
        if (!value.isEmpty()) {
            try {
                val = new CustomAttributeValue(value, type);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The list row is added first, then the same change is applied to the working object so
        // syncData will send it.
        adapter.addCustomData(user, key, val);
        if (val != null) {
            if (!user) {
                this.user.setCustomAttribute(key, val);
            } else {
                installation.setCustomAttribute(key, val);
            }
        } else {
            if (!user) {
                this.user.removeCustomAttribute(key);
            } else {
                installation.removeCustomAttribute(key);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Unregisters the receiver only if one is held and the activity still exists, and clears
        // the field so it is not unregistered twice.
        if (receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button follows the same rule as the back key in onKey.
        if (id == android.R.id.home) {
            if (hasAnyDataToReport()) {
                showDiscardWarning();
            } else {
                navigateBack();
            }
            return true;
        } else if (id == R.id.action_user_data_sync) {
            syncData();

        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasAnyDataToReport() {
        return hasUserDataToReport() || hasInstallationDataToReport();
    }

    private boolean hasUserDataToReport() {
        return user != null && user.hasDataToReport();
    }

    private boolean hasInstallationDataToReport() {
        return installation != null && installation.hasDataToReport();
    }

    /**
     * Save syncs the pending edits; the other button leaves and drops them.
     */
    private void showDiscardWarning() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning_dialog_title)
                .setMessage(R.string.warning_dialog_message)
                .setPositiveButton(R.string.warning_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        syncData();
                    }
                })
                .setNegativeButton(R.string.warning_dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        navigateBack();
                    }
                })
                .create()
                .show();
    }

    private void navigateBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Blank input counts as valid so the number can be cleared. Otherwise Long.parseLong must
     * succeed and give more than zero: "0", "12a" and values too long for a long fail, while
     * "+123" passes.
     */
    private boolean isValidPhoneNumber(String msisdn) {
        if (StringUtils.isNotBlank(msisdn)) {
            try {
                if (Long.parseLong(msisdn) <= 0) {
                    throw new IllegalArgumentException();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.toast_message_phone_number_invalid, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * The given objects only refill the adapter. The working objects always become empty, so later
     * edits start from nothing pending. A null user or installation leaves the list unchanged.
     */
    private void resetData(User user, Installation installation) {
        this.user = new User();
        this.installation = new Installation();

        if (adapter != null && user != null && installation != null) {
            adapter.reset(user, installation);
        }
    }

    /**
     * The fetch progress dialog is the cancelable one; cancelling it does not stop the request.
     */
    private void fetchUser() {
        showProgress(true);
        MobileMessaging.getInstance(getActivity()).fetchUser(new MobileMessaging.ResultListener<User>() {
            @Override
            public void onResult(Result<User, MobileMessagingError> result) {
                // The list is reset even on failure; a missing user then leaves the adapter as it
                // was.
                resetData(result.getData(), loadInstallation());
                dismissProgress();
                if (!result.isSuccess()) {
                    Toast.makeText(getActivity(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void syncData() {
        if (!hasAnyDataToReport()) {
            navigateBack();
            return;
        }

        // Both saves below close the same progress dialog in their callbacks.
        showProgress(false);

        // The installation callback ignores whether the save succeeded. It leaves only if no user
        // edits are pending when it runs, so when both kinds are pending the user save decides.
        if (hasInstallationDataToReport()) {
            MobileMessaging.getInstance(getActivity()).saveInstallation(installation, new MobileMessaging.ResultListener<Installation>() {
                @Override
                public void onResult(Result<Installation, MobileMessagingError> result) {
                    dismissProgress();
                    if (!hasUserDataToReport()) {
                        resetData(user, loadInstallation());
                        navigateBack();
                    }
                }
            });
        }

        if (!hasUserDataToReport()) {
            return;
        }

        MobileMessaging.getInstance(getActivity()).saveUser(user, new MobileMessaging.ResultListener<User>() {
            @Override
            public void onResult(Result<User, MobileMessagingError> result) {
                dismissProgress();
                if (result.isSuccess()) {
                    resetData(result.getData(), loadInstallation());
                    navigateBack();
                } else {
                    // This error code opens the switch-user dialog for the same working user
                    // instead of showing the message.
                    if ("USER_MERGE_INTERRUPTED".equals(result.getError().getCode())) {
                        showSwitchUserDialog(user);
                    } else {
                        Toast.makeText(getActivity(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The flag picks the message and also makes the dialog cancelable, so only the fetch can be
     * cancelled by the person.
     */
    private void showProgress(boolean fetch) {
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progress_title_wait), getString(fetch ? R.string.progress_fetching_user_data_from_server : R.string.progress_sending_user_data_to_server), true, fetch, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog = null;
                if (receiver != null && getActivity() != null) {
                    getActivity().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Reacting only to key-up handles each press once; returning true stops the default back
        // handling, so leaving happens only through navigateBack.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasAnyDataToReport()) {
                showDiscardWarning();
            } else {
                navigateBack();
            }
            return true;
        }
        return false;
    }


}
