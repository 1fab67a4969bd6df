/*
 * Opens the document verification screen and titles it with the identifier of the document rebuilt
 * from the XML stored in DocSettings. On Back it clears the forced-customer setting and then
 * returns to the parent screen.
 */
package pl.com.rennemex.android.mobile.doc;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;

public class DocVerificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_documents_verification);
        setContentView(R.layout.document_verification_main);

        TextView titleBar = findViewById(R.id.action_bar_title_id);
        titleBar.setText(Document.getDocIdentifier(this, new DocumentClass(this, DocSettings.getDocXml(this))));

    }

    @Override
    public void onBackPressed() {
        // Cleared before leaving, so the forced-customer flag does not carry over once
        // verification is abandoned.
        DocSettings.setForcedCustomer(this, false);
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }
}
