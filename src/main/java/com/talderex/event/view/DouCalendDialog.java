package com.talderex.event.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.talderex.event.R;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.utils.Tool;

import java.util.Date;

/**
 * Dialog (layout main1) around a DouCalendView for one event: "select" hands the marked date to
 * the listener when it lies in the event's range, "no select" says no date is chosen, "cancel"
 * only closes. The listener dismisses the dialog itself.
 */
public class DouCalendDialog extends Dialog {

    protected DouCalendView calendView;
    protected CalendarDialogOnClickedListener clickedListener;

    public interface CalendarDialogOnClickedListener {
        public void CalendarDialogOnSelected(Date date);

        public void CalendarDialogOnNoSelected();
    }

    public DouCalendDialog(Context context) {
        super(context, R.style.CalendDialog);
        setContentView(R.layout.main1);
        calendView = (DouCalendView) findViewById(R.id.joincalendar);

        findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Date date = calendView.getMarkDate();
                // Without a marked date, or when isViladate is false, only the toast shows and the
                // dialog stays open.
                if (date != null && calendView.isViladate()) {
                    if (clickedListener != null)
                        clickedListener.CalendarDialogOnSelected(date);
                } else {
                    Toast.makeText(getContext(), R.string.alermselectjoindate, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        findViewById(R.id.noselect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No date check here. The dialog stays open until the listener dismisses it.
                if (clickedListener != null)
                    clickedListener.CalendarDialogOnNoSelected();
            }
        });
        findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel reaches no listener.
                dismiss();
            }
        });
    }

    /**
     * The calendar opens on the month of the first day the event can still be joined: the later
     * of now and the event's start. Call before setCalendStyle, since this resets the display type.
     */
    public void setEvent(DouEventEntry event) {
        calendView.setEvent(event);
        // A null event is still passed to the view, but initWithDate is skipped, so the month
        // shown stays as it was.
        if (event != null)
            calendView.initWithDate(Tool.getMaxDate(new Date(), event.getEventStartTime()));
    }

    /**
     * style is one of DouCalendView's DISPLAY_LOW, DISPLAY_MIDDLE, DISPLAY_HIGH.
     */
    public void setCalendStyle(int style) {
        calendView.setDisplayType(style);
    }

    /**
     * One listener only: a later call replaces the earlier one, and null makes select and no
     * select do nothing but the toast.
     */
    public void addOnClickedListener(CalendarDialogOnClickedListener listener) {
        clickedListener = listener;
    }
}
