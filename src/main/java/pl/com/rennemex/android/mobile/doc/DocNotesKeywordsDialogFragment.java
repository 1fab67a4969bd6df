/*
 * Shows a dialog with a single text field for a new notes keyword. When the save button is
 * pressed, the trimmed text goes to the listener given to newInstance, and cancel just closes the
 * dialog. The listener is held in a field set by newInstance, and the context saved in onAttach
 * builds the AlertDialog.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import pl.com.rennemex.android.mobile.business.R;

public class DocNotesKeywordsDialogFragment extends DialogFragment
{
    public static String TAG = DocNotesKeywordsDialogFragment.class.getName();
    
    private Context             context;
    private EditText            keywordView;
    /**
     * While this is null, save only closes the dialog.
     */
    private OnPositiveButtonInterface onPositiveButtonInterface = null;
    
    public interface OnPositiveButtonInterface
    {
        void onSave(String keyword);
    }

    public static DocNotesKeywordsDialogFragment newInstance(OnPositiveButtonInterface listenerParam)
    {
        DocNotesKeywordsDialogFragment  frag;
     
        frag                            = new DocNotesKeywordsDialogFragment();
        // The listener is assigned directly after construction, before the fragment is shown.
        frag.onPositiveButtonInterface  = listenerParam;
    
        return frag;
    }
    
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        
        this.context = context;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The layout is inflated without a parent because AlertDialog.setView attaches it.
        View    layout  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_keyword_add, null);
        
        keywordView     = layout.findViewById(R.id.dialog_keyword_new);
        
        return new AlertDialog.Builder(this.context)
                .setIcon(R.drawable.dict_documents)
                .setTitle(R.string.notes_keywords_title)
                .setPositiveButton(R.string.notes_keywords_save, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (onPositiveButtonInterface != null)
                        {
                            // Surrounding spaces are removed, so "  red " arrives as "red", and an
                            // empty field passes an empty string.
                            onPositiveButtonInterface.onSave(keywordView.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(R.string.notes_keywords_cancel, null)
                .setView(layout)
                .create();
    }
}
