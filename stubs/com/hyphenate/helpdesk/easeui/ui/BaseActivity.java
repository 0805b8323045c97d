// Stand-in for the Easemob helpdesk UI kit's activity base (easeui.ui.BaseActivity).
package com.hyphenate.helpdesk.easeui.ui;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
