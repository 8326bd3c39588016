/*
 * Abstract dashboard list base that adds item-click handling to its superclass.
 */
package com.pritarex.canarybirdsounds;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
