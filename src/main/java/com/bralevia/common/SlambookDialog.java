/*
 * Shows the custom_dialog_box layout as a dialog. When built with reason "password", pressing the
 * submit button shows the typed text as a short toast. The constructor keeps the user id and email
 * only for that reason, so for any other reason both stay null. The views are looked up in
 * onCreate, so the click handler can run only after the dialog has been created.
 */
package com.bralevia.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bralevia.slam.book.R;

public class SlambookDialog extends Dialog {
    private String strDialogReason;
    private String strUserEmail;
    private String strUserId;
    private String strDialogMessage;
    private EditText etInput;
    private Button btnSubmit;
    /**
     * reason must not be null: equals is called on it and would throw NullPointerException.
     */
    public SlambookDialog(Context context,String reason, String userId,String userEmail) {
        super(context);
        strDialogReason=reason;
        if(reason.equals("password")){
            strUserEmail=userEmail;
            strUserId=userId;
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls; otherwise they return null and
        // setOnClickListener throws.
        setContentView(R.layout.custom_dialog_box);
        etInput=(EditText) findViewById(R.id.etEmailId);
        btnSubmit=(Button)findViewById(R.id.btn_yes);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(strDialogReason.equals("password")){
                    Toast.makeText(getContext(),etInput.getText().toString(),Toast.LENGTH_SHORT ).show();
                    if(strUserEmail!=null && strUserId!=null){
                    }
                }

            }
        });
    }
}
