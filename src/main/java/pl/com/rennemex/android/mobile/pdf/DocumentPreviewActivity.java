/*
 * Hosts the PDF preview. On first creation it places a DocumentPreviewFragment in the container,
 * passing on the file name it received under PDF_FILE_NAME. It also maps the toolbar's home button
 * to back navigation.
 */
package pl.com.rennemex.android.mobile.pdf;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import pl.com.rennemex.android.mobile.business.R;

public class DocumentPreviewActivity extends AppCompatActivity  {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_preview_fragment);

        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a second copy.
        if (savedInstanceState == null && getIntent() != null){
            DocumentPreviewFragment documentPreviewFragment = new DocumentPreviewFragment();

            Bundle argument = new Bundle();
            argument.putString(DocumentPreviewFragment.PDF_FILE_NAME, getIntent().getStringExtra(DocumentPreviewFragment.PDF_FILE_NAME));
            documentPreviewFragment.setArguments(argument);

            getSupportFragmentManager().beginTransaction().add(com.google.android.material.R.id.container, documentPreviewFragment, "").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow in the action bar behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
