/*
 * Builds a custom event from fields the user edits and submits it through MobileMessaging. A
 * CustomEventsAdapter in a ListView holds the fields. Tapping a row opens a dialog chosen by the
 * field's type code, and each dialog writes the new value into the field and calls updateField.
 * updateField creates the event on the first edit, copies the field into it and refreshes the
 * list. The event field is the shared state: while it exists, Back or the home button shows a
 * discard warning instead of leaving. The send action, or that warning's positive button, submits
 * the event and resets the adapter from it when the result arrives.
 */
package org.brarotro.mobile.messaging.showcase.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.brarotro.mobile.messaging.CustomAttributeValue;
import org.brarotro.mobile.messaging.CustomEvent;
import org.brarotro.mobile.messaging.MobileMessaging;
import org.brarotro.mobile.messaging.mobileapi.MobileMessagingError;
import org.brarotro.mobile.messaging.mobileapi.Result;
import org.brarotro.mobile.messaging.showcase.R;
import org.brarotro.mobile.messaging.util.DateTimeUtil;

/**
 * Handles the Back key itself through onKey, so that unsaved edits can raise the discard warning
 * before the screen closes.
 */
public class CustomEventsFragment extends Fragment implements View.OnKeyListener {

    /**
     * Created lazily by updateField or submitEvent and never cleared here; non-null means
     * something was edited or sent, which hasEvent uses to decide whether Back asks first.
     */
    private CustomEvent event;

    /**
     * Unregistered and set to null in onDestroy and when the progress dialog is cancelled; both
     * paths skip it while it is null.
     */
    private BroadcastReceiver receiver;

    private CustomEventsAdapter adapter;

    /**
     * Set by showProgress and set to null when the user cancels it, so hideProgress only dismisses
     * a dialog that is still in place.
     */
    private ProgressDialog progressDialog;

    private View rootView;

    public CustomEventsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.custom_events_fragment, container, false);
        // Making the root focusable in touch mode lets it receive key events, so the Back key
        // reaches onKey.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_custom_events, menu);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the send action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        // Built with the activity as context and filled with the initial rows through
        // resetAdapter(null), before any event exists; later adapter calls assume this has run.
        adapter = new CustomEventsAdapter(getActivity());
        resetAdapter(null);

        // Looked up through the activity, not rootView; if the list is not found, no adapter or
        // click listener is attached.
        ListView listView = getActivity().findViewById(R.id.list_view_custom_events);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
        }

        ((CustomEventsActivity) getActivity()).setToolbarTitle("Custom events");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof UserActivity) {
            ((CustomEventsActivity) getActivity()).setToolbarTitle(getString(R.string.screen_title_user));
        }
    }

    /**
     * Sends each tapped row to the dialog for its type code; codes not listed do nothing.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CustomEventsAdapter.CustomEventField f = (CustomEventsAdapter.CustomEventField) parent.getItemAtPosition(position);
            // Field type codes are the ordinals of CustomAttributeValue.Type, because new fields
            // are built with type.ordinal(). TYPE_NEW_EVENT_ITEM marks the "add new field" row.
            switch (f.getType()) {
                case CustomEventsAdapter.TYPE_BOOLEAN:
                    showBooleanFieldDialog(f);
                    break;
                case CustomEventsAdapter.TYPE_NEW_EVENT_ITEM:
                    showValueTypeDialog();
                    break;
                case CustomEventsAdapter.TYPE_STRING:
                case CustomEventsAdapter.TYPE_NUMBER:
                    showEditFieldDialog(f);
                    break;
                case CustomEventsAdapter.TYPE_DATE:
                    showDateFieldDialog(f);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The chosen index goes to typeClickListener and is used as an ordinal of
     * CustomAttributeValue.Type, so the string array's order must match the enum's.
     */
    private void showValueTypeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.user_data_custom_choose_value_type)
                .setItems(R.array.custom_data_types, typeClickListener)
                .show();
    }

    private final DialogInterface.OnClickListener typeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (which < 0 || which >= CustomAttributeValue.Type.values().length) {
                Toast.makeText(getActivity(), R.string.invalid_custom_type, Toast.LENGTH_SHORT).show();
            }

            CustomAttributeValue.Type type = CustomAttributeValue.Type.values()[which];
            // Date and Boolean get their own dialogs, one with a date picker and one with a
            // true/false list; every other type uses the free-text dialog, with the type passed
            // along.
            if (type == CustomAttributeValue.Type.Date) {
                showNewDateFieldDialog();
            } else if (type == CustomAttributeValue.Type.Boolean) {
                showNewBooleanFieldDialog();
            } else {
                showNewCustomFieldDialog(type);
            }
        }
    };


    /**
     * Prefills the field's current text and selects all of it, so typing replaces it. On OK an
     * empty string clears the value. For event property fields the text is parsed into a
     * CustomAttributeValue of the existing value's type, and other fields store the raw string.
     */
    private void showEditFieldDialog(final CustomEventsAdapter.CustomEventField field) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.user_data_field_dialog, null);

        final EditText editText = view.findViewById(R.id.edit_text_field_value);

        if (field.getHint() != null) {
            editText.setHint(field.getHint());
        }
        editText.setText(field.toString());
        editText.setSelection(0, editText.getText().length());

        if (field.getType() == CustomEventsAdapter.TYPE_NUMBER) {
            // Only the keyboard changes; the text is still parsed by CustomAttributeValue when OK
            // is pressed.
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // showKeyboard posts its work, so focus is requested after the dialog below has been built
        // and shown.
        showKeyboard(editText);

        new AlertDialog.Builder(getActivity())
                .setTitle(field.getKey())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String string = editText.getText().toString();
                        Object value;
                        if (!string.isEmpty()) {
                            if (field.isCustomEventPropertyField()) {
                                try {
                                    // For example, a Number field edited to "42" is parsed as a
                                    // Number value; if the constructor throws, the message is
                                    // shown and the method returns before setValue, leaving the
                                    // field unchanged.
                                    value = new CustomAttributeValue(string, field.getEventPropertyValue().getType());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                value = string;
                            }
                        } else {
                            value = null;
                        }

                        field.setValue(value);
                        updateField(field);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        field.setValue(null);
                        updateField(field);
                    }
                }).show();
    }

    /**
     * Preselects the entry that matches the current value. A CustomAttributeValue is compared by
     * its boolean value with each entry parsed by Boolean.valueOf, and a String by
     * case-insensitive text. With no current value, selected stays -1 and nothing is checked.
     */
    private void showBooleanFieldDialog(final CustomEventsAdapter.CustomEventField field) {
        final List<String> trueFalse = Arrays.asList(getResources().getStringArray(R.array.true_false_array));
        final Object fieldValue = field.getValue();
        int selected = -1;

        if (fieldValue != null) {
            try {
                for (int i = 0; i < trueFalse.size(); i++) {
                    Boolean equals = null;
                    if (fieldValue instanceof CustomAttributeValue) {
                        equals = Boolean.valueOf(trueFalse.get(i)).equals(((CustomAttributeValue) fieldValue).booleanValue());
                    }
                    if (fieldValue instanceof String) {
                        equals = trueFalse.get(i).equalsIgnoreCase((String) fieldValue);
                    }
                    // equals stays null when the value is neither type, so the first entry (index
                    // 0) is selected in that case.
                    if (equals == null || equals) {
                        selected = i;
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception thrown before any match leaves selected at -1, and the dialog still
                // opens, with nothing checked.
                e.printStackTrace();
            }
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(field.getKey())
                .setCancelable(true)
                .setNegativeButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        field.setValue(null);
                        updateField(field);
                    }
                })
                .setSingleChoiceItems(R.array.true_false_array, selected, (dialogInterface, i) -> {
                            // A tap applies the choice at once and closes the dialog, so no OK
                            // button is needed.
                            onBooleanChoice(trueFalse, field, dialogInterface, i);
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        field.setValue(null);
                        updateField(field);
                    }
                }).show();
    }

    /**
     * Stores the tapped array entry as the field value. For event fields it is wrapped in a
     * CustomAttributeValue of the field's existing type. If that throws, the message is shown and
     * the raw string is stored instead, so a value is still recorded.
     */
    private void onBooleanChoice(List<String> trueFalse, CustomEventsAdapter.CustomEventField field, DialogInterface dialogInterface, int i) {
        Object value;
        String string = trueFalse.get(i);
        if (!string.isEmpty()) {
            if (field.isCustomEventField()) {
                try {
                    value = new CustomAttributeValue(string, field.getEventPropertyValue().getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();

                    dialogInterface.dismiss();
                    value = string;
                }
            } else {
                value = string;
            }
        } else {
            value = null;
        }

        field.setValue(value);
        updateField(field);
        dialogInterface.dismiss();
    }

    /**
     * Returns whether the Runnable was queued, which callers ignore. The Runnable checks
     * getActivity because the fragment may be detached by the time it runs.
     */
    private boolean showKeyboard(final EditText target) {
        return target.post(new Runnable() {
            @Override
            public void run() {
                target.requestFocus();

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }
        });
    }

    /**
     * Every dialog result passes through here. Creating the event first means hasEvent turns true
     * after any edit, even one that clears a value; the list is then redrawn to show the change.
     */
    private void updateField(CustomEventsAdapter.CustomEventField field) {
        if (event == null) {
            event = new CustomEvent();
        }

        applyFieldToEvent(field);

        adapter.notifyDataSetChanged();
    }

    /**
     * Only fields flagged as custom event fields are copied. The row keyed "Event ID" sets the
     * definition id, and any other key becomes a property that is added or replaced, or removed
     * when the value is null. For example, clearing a field keyed "price" removes "price" from the
     * map.
     */
    private void applyFieldToEvent(CustomEventsAdapter.CustomEventField field) {
        if (field != null && field.isCustomEventField()) {
            if ("Event ID".equals(field.getKey())) {
                event.setDefinitionId(field.getCustomEventValue());
            } else {
                // The map is created on demand so that remove and setProperty below never see
                // null.
                if (event.getProperties() == null) {
                    event.setProperties(new HashMap<String, CustomAttributeValue>());
                }

                if (field.getValue() == null) {
                    event.getProperties().remove(field.getKey());
                } else {
                    event.setProperty(field.getKey(), field.getEventPropertyValue());
                }
            }
        }
    }

    /**
     * The picker opens on its own default date, not the stored value. On OK, Calendar.getInstance
     * holds the current moment and only year, month and day are replaced, so the stored Date keeps
     * the current time of day.
     */
    private void showDateFieldDialog(final CustomEventsAdapter.CustomEventField field) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.user_data_field_date_dialog, null);
        final DatePicker datePicker = view.findViewById(R.id.date_picker_field_custom_value);
        new AlertDialog.Builder(getActivity())
                .setTitle(field.getKey())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        field.setValue(new CustomAttributeValue(calendar.getTime()));

                        updateField(field);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        field.setValue(null);

                        updateField(field);
                    }
                }).show();
    }

    /**
     * Every new-field dialog that uses this opens with the key input focused and the keyboard
     * queued.
     */
    private EditText findKeyField(View v) {
        EditText customKeyField = v.findViewById(R.id.edit_text_field_custom_key);
        showKeyboard(customKeyField);
        return customKeyField;
    }

    /**
     * Shared by the date and free-text new-field dialogs; Cancel only closes.
     */
    private void showCustomDialog(View dialogView, DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows a key input with a date picker. The keyboard is hidden whenever the picker is touched
     * or its date changes. OK formats the picked date as an ISO 8601 string, and addCustomField
     * parses it back into a Date-typed value.
     */
    private void showNewDateFieldDialog() {
        if (getActivity() == null) {
            return;
        }
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.user_data_new_custom_field_date_dialog, null);
        final EditText text = findKeyField(dialogView);
        final DatePicker datePicker = dialogView.findViewById(R.id.date_picker_field_custom_value);
        final Calendar calendar = Calendar.getInstance();
        // Starts on today; Calendar's zero-based month matches what DatePicker.init expects.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                }
            }
        });
        datePicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                text.clearFocus();
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                }
                // Returning false lets the picker still handle the touch after the keyboard is
                // hidden.
                return false;
            }
        });
        showCustomDialog(dialogView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                String formattedDate = DateTimeUtil.ISO8601DateToString(calendar.getTime());
                addCustomField(text.getText().toString(), formattedDate, CustomAttributeValue.Type.Date);
            }
        });
    }

    /**
     * Reuses the free-text layout but hides its value input, because the value comes from the
     * true/false list instead.
     */
    private void showNewBooleanFieldDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.user_data_custom_field_dialog, null);
        EditText valueField = v.findViewById(R.id.edit_text_field_custom_value);
        valueField.setVisibility(View.GONE);

        showBooleanInputDialog(v);
    }

    /**
     * The choice is held in tempValue until OK. It starts at the first array entry, so OK without
     * a tap uses that entry. An empty key closes the dialog without adding anything and without
     * the toast addCustomField would show.
     */
    private void showBooleanInputDialog(View dialogView) {
        final EditText keyField = findKeyField(dialogView);
        List<String> trueFalseList = Arrays.asList(getResources().getStringArray(R.array.true_false_array));
        // The lambda below cannot assign a local variable, so the choice is kept in a final
        // mutable holder.
        AtomicReference<String> tempValue = new AtomicReference<>(trueFalseList.get(0));

        new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(true)
                .setSingleChoiceItems(R.array.true_false_array, -1, (dialogInterface, i) -> {
                    storeBooleanChoice(tempValue, trueFalseList, dialogInterface, i);
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(keyField.getText())) {
                            addCustomField(keyField.getText().toString(), tempValue.get(), CustomAttributeValue.Type.Boolean);
                        }
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    private static void storeBooleanChoice(AtomicReference<String> tempValue, List<String> trueFalseList, DialogInterface dialogInterface, int i) {
        tempValue.set(trueFalseList.get(i));
    }

    /**
     * Used for every type other than Date and Boolean; Number only limits the keyboard. Both
     * inputs go to addCustomField unchanged, and that method does the validation.
     */
    private void showNewCustomFieldDialog(final CustomAttributeValue.Type type) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.user_data_custom_field_dialog, null);
        final EditText keyField = findKeyField(v);
        final EditText valueField = v.findViewById(R.id.edit_text_field_custom_value);

        if (type == CustomAttributeValue.Type.Number) {
            valueField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }

        showCustomDialog(v, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addCustomField(keyField.getText().toString(), valueField.getText().toString(), type);
            }
        });
    }

    /**
     * Rejects an empty key with a toast. A non-empty string is parsed into a CustomAttributeValue
     * of the type; a parse failure shows the message and adds nothing. An empty string adds the
     * key with a null value. The row is added to the adapter, then a matching field is passed
     * through updateField so the event gets it too.
     */
    private void addCustomField(String key, String string, CustomAttributeValue.Type type) {
        if (key.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_empty_key, Toast.LENGTH_SHORT).show();
            return;
        }

        CustomAttributeValue value = null;
        if (!string.isEmpty()) {
            try {
                value = new CustomAttributeValue(string, type);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        adapter.addCustomData(key, value);

        // For example, key "size", text "3" and Number give a field whose type code is
        // Number.ordinal(), matching TYPE_NUMBER, with an empty hint.
        updateField(new CustomEventsAdapter.CustomEventField(key, value, type.ordinal(), ""));
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // The receiver reference is cleared only when an activity is there to unregister it
            // from.
            if (getActivity() != null) {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            }

        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home and Back follow the same rule: leave at once if there is no event, otherwise ask
        // first.
        if (itemId == android.R.id.home) {
            if (hasEvent()) {
                showDiscardWarning();
            } else {
                goBack();
            }
            return true;
        } else if (itemId == R.id.action_custom_events_send) {
            // After starting the send, control falls through to the superclass, whose return value
            // is used for this item.
            submitEvent();
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean hasEvent() {
        return event != null;
    }

    /**
     * The positive button dismisses and sends, and the negative button leaves without sending. The
     * dialog can also be cancelled, which keeps the user on this screen.
     */
    private void showDiscardWarning() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning_dialog_custom_events_title)
                .setMessage(R.string.warning_dialog_message)
                .setPositiveButton(R.string.warning_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        submitEvent();
                    }
                })
                .setNegativeButton(R.string.warning_dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goBack();
                    }
                })
                .create()
                .show();
    }

    private void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The adapter rebuilds its state from the given event; null is passed before any event exists.
     */
    private void resetAdapter(CustomEvent event) {
        adapter.reset(event);
    }

    /**
     * Creates an empty event if nothing was edited, so the send action always submits something.
     * The callback hides progress and resets the adapter with the sent event. The event field is
     * not cleared, so Back still asks before leaving afterwards.
     */
    private void submitEvent() {
        showProgress();

        if (event == null) {
            event = new CustomEvent();
        }

        MobileMessaging.getInstance(getActivity()).submitEvent(event, new MobileMessaging.ResultListener<CustomEvent>() {
            @Override
            public void onResult(Result<CustomEvent, MobileMessagingError> result) {
                hideProgress();
                resetAdapter(event);

                // The error and success checks are independent, and each shows its own toast.
                if (result.getError() != null) {
                    Toast.makeText(getActivity(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
                }
                if (result.isSuccess()) {
                    Toast.makeText(getActivity(), "Custom event sent", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showProgress() {
        // Indeterminate and cancelable. Cancelling drops the reference, so a later hideProgress
        // does nothing, and unregisters any receiver.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progress_title_wait), getString(R.string.progress_sending_custom_events_to_server), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog = null;

                if (receiver != null) {
                    if (getActivity() != null) {
                        getActivity().unregisterReceiver(receiver);
                        receiver = null;
                    }
                }
            }
        });
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acting only on key release handles each press once; returning true consumes Back, so the
        // activity does not also close the screen.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasEvent()) {
                showDiscardWarning();
            } else {
                goBack();
            }
            return true;
        }
        return false;
    }
}
