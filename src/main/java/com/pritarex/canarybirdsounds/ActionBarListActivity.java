/*
 * Abstract list screen base that adds item-click handling to its activity superclass.
 */
package com.pritarex.canarybirdsounds;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{}
