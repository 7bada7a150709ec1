/*
 * Renders every note as a compact row, except the row at selectedPosition, which is expanded to
 * show the alternatives and extra icons. The layout variant with or without a date follows the
 * timestamp setting in AppSettings. Each icon gets a listener that holds its row position. A click
 * shares the text through a send intent, copies it to the clipboard, opens EditNoteActivity for a
 * result, or passes deletion and alternative choices to DriveByNoteMainActivity, so the context
 * must be that activity. The selected position is fixed at construction, so changing the selection
 * needs a new adapter.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Adapter class for the list containing saved notes.
 */
public class NoteListAdapter extends ArrayAdapter<Note> {

    /**
     * Used to inflate rows, read strings, build dialogs and start activities. The click handlers
     * also cast it to Activity and DriveByNoteMainActivity.
     */
    private Context context;
    /**
     * A private copy of the list given to the constructor, and every position is an index into it.
     * Later changes to the caller's list are not seen here, although the superclass keeps the
     * caller's list.
     */
    private ArrayList<Note> notes;

    /**
     * The index of the expanded row. A value that matches no position, such as -1, leaves every
     * row compact.
     */
    private int selectedPosition;

    public NoteListAdapter(Context context, int textViewResourceId,
                           ArrayList<Note> notes, int selectedPosition) {
        super(context, textViewResourceId, notes);
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.notes = new ArrayList<Note>();
        this.notes.addAll(notes);
    }

    /**
     * Class that contains references to views inside a row.
     */
    static class ViewHolder {
        TextView dateView;

        TextView noteText;
        TextView alternativesText;

        ImageView sendIcon;
        ImageView copyIcon;
        ImageView editIcon;
        ImageView deleteIcon;
        ImageView alternativesIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AppSettings.log('v',"CAA", "getView for pos " +position+ ":convertView=" + convertView);
        // A fresh row is inflated on each call and the recycled convertView is replaced, so a row
        // with the wrong layout kind is never rebound.
        if (position == selectedPosition) {
            AppSettings.log('v',"CAA", "getView 1");
            if(AppSettings.getInstance().isShowTimestamps())
                convertView = vi.inflate(R.layout.list_row_layout_detailed, null);
            else
                convertView = vi.inflate(R.layout.list_row_layout_detailed_no_date, null);
        } else {
            AppSettings.log('v',"CAA", "getView 2");
            if(AppSettings.getInstance().isShowTimestamps())
                convertView = vi.inflate(R.layout.list_row_layout, null);
            else
                convertView = vi.inflate(R.layout.list_row_layout_no_date, null);
        }
        AppSettings.log('v',"CAA", "getView for pos " +position+ ":convertView=" + convertView);

        // The holder is not stored on the view. It lives only for this call.
        holder = new ViewHolder();

        // The no-date layouts have no date view, so this lookup and the setText at the later
        // timestamp check both test the same flag to avoid touching a null dateView.
        if(AppSettings.getInstance().isShowTimestamps())
            holder.dateView = (TextView) convertView
                    .findViewById(R.id.textView_noteDate);

        holder.noteText = (TextView) convertView
                .findViewById(R.id.textView_noteText);

        holder.sendIcon = (ImageView) convertView
                .findViewById(R.id.imageView_sendIcon);

        if (position == selectedPosition) {
            holder.alternativesText = (TextView) convertView
                    .findViewById(R.id.textView_noteTextAlternatives);

            holder.copyIcon = (ImageView) convertView
                    .findViewById(R.id.imageView_copyIcon);

            holder.editIcon = (ImageView) convertView
                    .findViewById(R.id.imageView_editIcon);

            holder.deleteIcon = (ImageView) convertView
                    .findViewById(R.id.imageView_deleteIcon);

        }
        // The alternatives icon is looked up for every row, but it gets a listener only on the
        // selected row.
        holder.alternativesIcon = (ImageView) convertView
                .findViewById(R.id.imageView_alternativesIcon);

        // Only the send icon is wired on every row. The edit, delete, copy and alternatives icons
        // react only in the expanded row.
        holder.sendIcon.setOnClickListener(new RowClickListener(position));
        if (position == selectedPosition) {
            // Each icon gets its own listener with the same position, and onClick tells the icons
            // apart by view id.
            holder.editIcon.setOnClickListener(new RowClickListener(position));
            holder.deleteIcon.setOnClickListener(new RowClickListener(position));
            holder.copyIcon.setOnClickListener(new RowClickListener(position));
            holder.alternativesIcon.setOnClickListener(new RowClickListener(position));
        }

        if(AppSettings.getInstance().isShowTimestamps())
            holder.dateView.setText(notes.get(position).getDateText());

        if (position == selectedPosition) {
            holder.noteText.setText(notes.get(position).getText());

            // Create the output text string (with all alternatives).
            String alternativesTextStr = context.getString(R.string.str_alternatives_w_colon);
            String[] alternatives = notes.get(position).getAlternatives();
            int totalAlternativesLength = 0;
            // A null or empty array appends the "none" string directly after the label.
            if (alternatives == null || alternatives.length == 0) {
                alternativesTextStr = alternativesTextStr
                        .concat(context.getString(R.string.str_none));
            } else {
                // Empty entries are skipped, but the number keeps the original index. For {"a",
                // "", "b"} the result is the label, then "\n1. a" and "\n3. b".
                for (int i = 0; i < alternatives.length; ++i) {
                    totalAlternativesLength += alternatives[i].length();
                    if (alternatives[i].length() > 0)
                        alternativesTextStr = alternativesTextStr
                                .concat("\n" + (i + 1) + ". ")
                                .concat(alternatives[i]);
                }
                // If every entry is empty, for example {"", ""}, the total length stays 0 and "
                // none" is appended.
                if (totalAlternativesLength == 0)
                    alternativesTextStr = alternativesTextStr.concat(" " + context
                            .getString(R.string.str_none));
            }
            AppSettings.log('v',"CAA", "Just set alternative text: " + (alternatives == null ? 0 : alternatives.length));
            holder.alternativesText.setText(alternativesTextStr);
        } else {
            // Get the plain note text (or shorten it).
            String noteText = notes.get(position).getText();
            // Compact rows show at most 80 characters. A note of 100 characters shows its first 80
            // followed by " ...", while one of exactly 80 is shown whole.
            if (noteText.length() > 80)
                noteText = noteText.substring(0, 80).concat(" ...");
            holder.noteText.setText(noteText);
        }

        return convertView;

    }

    /**
     * Listener class to handle user clicks on the image views found e.g. in {@code list_row_layout.xml}.
     *
     * If a menu button was pressed, the appropriate action is performed, partly by
     * informing the containing {@code Activity}.
     */
    class RowClickListener implements View.OnClickListener {

        /**
         * The row index at the time getView ran. It is used directly as an index into notes and is
         * passed to the activity.
         */
        private int position;

        public RowClickListener(int position) {
            this.position = position;
        }

        /**
         * Open a dialog window and display the voice command's alternatives.<br />
         *
         * If the user decides to use an alternative command, the
         * {@link DriveByNoteMainActivity} is informed via a call to
         * <i>updateListItem(int, int)</i> and the appropriate action
         * is performed.
         */
        private void showAlternativesDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.str_select_an_alternative);

            String[] alternatives = notes.get(position).getAlternatives();

            // Count the leading non-empty alternatives.
            int validAlternativesCount = 0;
            // Counts only the leading run of non-empty entries and stops at the first empty one.
            // For {"a", "", "b"} the count is 1, so the dialog offers only "1. a".
            for (int i = 0; alternatives != null && i < alternatives.length; ++i) {
                if (alternatives[i].length() != 0) {
                    ++validAlternativesCount;
                } else {
                    break;
                }
            }
            String[] validAlternatives = new String[validAlternativesCount];
            for (int i = 0; i < validAlternativesCount; ++i) {
                AppSettings.log('v',"CAA", "Alt: " + alternatives[i]);
                validAlternatives[i] = (i + 1) + ". " + alternatives[i];
            }

            // When the count is zero, because the array is null or its first entry is empty, a
            // toast is shown instead of the dialog.
            if (validAlternatives == null || validAlternatives.length == 0) {
                Toast.makeText(context.getApplicationContext(), R.string.str_no_alternatives_available,
                        Toast.LENGTH_SHORT).show();
            } else {
                // Since only leading entries were kept, the dialog index which equals the index in
                // the note's alternatives array, and it is passed on as the chosen alternative.
                builder.setItems(validAlternatives, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DriveByNoteMainActivity)context).updateListItem(position, which);
                    }
                });
                builder.setNeutralButton(R.string.str_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing. The dialog disappears automatically.
                    }
                });
                // The positive button asks the activity to drop all alternatives of this note.
                builder.setPositiveButton(R.string.str_dialog_button_delete_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DriveByNoteMainActivity)context).removeAlternatives(position);
                    }
                });

                // Use a linear layout and add two text-views:
                // One with the dialog title and a small one below that with an explanation.
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView tv = new TextView(context);
                tv.setText(R.string.str_select_an_alternative);
                tv.setTypeface(null, Typeface.BOLD);
                // The padding values are in dp and are turned into pixels with the screen density.
                // At density 2.0, a padding of 25 becomes 50 pixels.
                float scale = context.getResources().getDisplayMetrics().density;
                tv.setPadding((int)(25*scale), (int)(20*scale), (int)(20*scale), (int)(0*scale));
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(20);
                layout.addView(tv);

                TextView tv2 = new TextView(context);
                tv2.setText(R.string.str_select_alternative_explanation);
                tv2.setPadding((int)(25*scale), (int)(0*scale), (int)(20*scale), (int)(10*scale));
                layout.addView(tv2);
                // The custom title view is shown in place of the plain title set earlier on the
                // builder.
                builder.setCustomTitle(layout);

                // Set the dialog's divider (incl. height) and finally show the dialog window.
                AlertDialog dialog = builder.create();
                ListView dialogListView = dialog.getListView();
                dialogListView.setDivider(ContextCompat.getDrawable(context, R.drawable.list_alternatives_divider));
                // The divider height is in pixels, not dp, so it stays 2 pixels whatever the
                // density.
                dialogListView.setDividerHeight(2);
                dialogListView.setFooterDividersEnabled(false);
                // The overscroll footer is made transparent, and with footer dividers off, nothing
                // shows below the last alternative.
                dialogListView.setOverscrollFooter(ContextCompat.getDrawable(context, R.color.transparencyFull));
                dialog.show();
            }
        }

        @Override
        public void onClick(View v) {
            AppSettings.log('v',"CAA", "Entered onClick for " + v.getId());
            // imageLabel is used only in the log line at the end. It stays empty for an id that
            // matches no case.
            String imageLabel = "";
            switch (v.getId()) {
                // The copy icon starts an ACTION_SEND chooser with the note text as text/plain.
                // The handler for the send icon puts the text on the clipboard instead.
                case R.id.imageView_copyIcon:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, notes.get(position).getText());
                    intent.setType("text/plain");
                    context.startActivity(intent);
                    imageLabel = "SEND";
                    break;
                case R.id.imageView_sendIcon:
                    android.content.ClipboardManager clipboard =
                            (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.
                            newPlainText("DriveByNote", notes.get(position).getText());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.str_note_text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    imageLabel = "COPY";
                    break;
                // The text, timestamp and row position are passed to the edit screen. The result
                // comes back to the activity under the edit request code, which is why the context
                // is cast to Activity.
                case R.id.imageView_editIcon:
                    // Show the note in the "EditNote"-Activity.
                    intent = new Intent(context, EditNoteActivity.class);
                    intent.putExtra("current_note_text", notes.get(position).getText());
                    intent.putExtra("note_timestamp", notes.get(position).getTimestamp());
                    intent.putExtra("highlight_item_pos", position);
                    ((Activity) context).startActivityForResult(intent, DriveByNoteMainActivity.ACTIVITY_REQUEST_CODE__EDIT_NOTE);
                    imageLabel = "EDIT";
                    break;
                // Removal is left to the activity. This adapter's own copy of the list is not
                // changed here.
                case R.id.imageView_deleteIcon:
                    ((DriveByNoteMainActivity) context).removeNote(position);
                    imageLabel = "DELETE";
                    break;
                case R.id.imageView_alternativesIcon:
                    // Display the available alternatives in a dialog window.
                    imageLabel = "ALTERNATIVES";
                    // The dialog reads the alternatives fresh from the note at this position.
                    showAlternativesDialog();
                    break;
            }
            AppSettings.log('v', "NLAA", "Image " + imageLabel + " from row " + position + " was pressed");
        }
    }
}
