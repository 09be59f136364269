/*
 * Shows the current user's friend list with online status, and lets the user add a friend by
 * username or remove one through a long-press context menu. onCreate reads the session id from the
 * "UserInfo" extra, binds FriendAdapter to the shared friends list and starts LoadFriendsTask.
 * Each server call runs in a ProgressTask subclass started with showProgress, and the int returned
 * by doWork reaches updateFriends or showResultAndReload, where 0 means success and other values
 * become ErrorMessages toasts. Both adding and removing end in a full reload of the list.
 * selectedPosition carries the row chosen in the context menu to the confirmation dialog's
 * listener.
 */
package com.dorreza.brisca.Online;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.AppGlobal;
import com.dorreza.brisca.R;

import app.ads.ProgressTask;
import app.ads.AppUtils;
import ui.ActivityHelper;
import errors.ErrorMessages;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FriendsActivity extends AppCompatActivity
{
	private final String tag = "@@@@ Brisca";
	Context context;
	
	// Declaraciones de controles 
	ListView listView;
	TextView counterView; 
	
	// Declaraciones de variables 
	int userId = 0;
	/**
	 * Built on the friends list; updateFriends refills that same instance and then calls
	 * notifyDataSetChanged.
	 */
	FriendAdapter adapter;
	ArrayList<InternetClient.FriendInfo> friends;
	Typeface typeface = null;	// Para el listview
	/**
	 * Stays -1 until the delete item is picked; deleteConfirmListener reads it to find which
	 * friend to remove.
	 */
	int selectedPosition = -1;	// Item (amigo) seleccionado en la lista

	
	// Clases internas

	// Adaptador del listview
	public class FriendAdapter extends ArrayAdapter<InternetClient.FriendInfo>
	{
		/**
		 * The same list object the activity holds, so rows always reflect the latest load.
		 */
		private ArrayList<InternetClient.FriendInfo> friends;

		public FriendAdapter(Context context, int textViewResourceId, ArrayList<InternetClient.FriendInfo> friends) 
		{
			super(context, textViewResourceId, friends);
			this.friends = friends;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;

			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.online_friendsitem, null);
			}

			// The position indexes the shared list that updateFriends keeps filled.
			InternetClient.FriendInfo finfo = friends.get(position);

			if (finfo != null) 
			{
				TextView tt = (TextView) v.findViewById(R.id.titulo1);
				TextView bt = (TextView) v.findViewById(R.id.titulo2);
				ImageView bi = (ImageView) v.findViewById(R.id.imagen);

				if (typeface != null)
				{
					tt.setTypeface(typeface);
					bt.setTypeface(typeface);
				}

				tt.setText(finfo.friendName);
				// A friendStatus above 0 counts as online: the row gets the online label and the
				// iconfriend2 icon. A status of 0 or below gets an empty second line and
				// iconfriend1.
				bt.setText(finfo.friendStatus > 0? getResources().getString(R.string.dialog_friends_online) : "");
				bi.setImageResource((finfo.friendStatus > 0? R.drawable.iconfriend2 : R.drawable.iconfriend1));
			}

			return v;
		}
	}
	// Fin - adaptador del listview
	
	
	// Proceso asíncrono de carga
	private class LoadFriendsTask extends ProgressTask
	{
		int userId;
		/**
		 * getFriendList fills this task-local list in doWork, and onResult hands it to
		 * updateFriends to copy into the activity's list.
		 */
		ArrayList<InternetClient.FriendInfo> friends = new ArrayList<InternetClient.FriendInfo>();
		InternetClient.UserInfo userInfo = new InternetClient.UserInfo();

		LoadFriendsTask(int userId)
		{
			this.userId = userId;
		}
		
		@Override
	    public int doWork()
		{
			// A returned 0 means the list was fetched; any other value is later shown as an error
			// toast.
			return InternetClient.getFriendList(userId, friends);
		}

		@Override
	    public void onResult(int result) 
		{
			updateFriends(result, friends);
		}
	}
	// Fin - proceso asíncrono de carga
	
	
	// Proceso asíncrono de borrado de un amigo
	private class DeleteFriendTask extends ProgressTask
	{
		int userId;
		int friendId;
		
		DeleteFriendTask(int userId, int friendId)
		{
			this.userId = userId;
			this.friendId = friendId;
		}
		
		@Override
	    public int doWork()
		{
			// Sends the session id and the friendId of the chosen row; the reply is only a status
			// code.
			return InternetClient.removeFriend(userId, friendId);
		}

		@Override
	    public void onResult(int result) 
		{
			// The list reloads after every removal attempt, whether it succeeded or not.
			showResultAndReload(result);
		}
	}
	// Fin - proceso asíncrono de borrado de un amigo
	

	// Proceso asíncrono para añadir un amigo
	private class AddFriendTask extends ProgressTask
	{
		int userId;
		String username;
		
		AddFriendTask(int userId, String username)
		{
			this.userId = userId;
			this.username = username;
		}
		
		@Override
	    public int doWork()
		{
			// The username has already passed the format check in showAddFriendDialog before this
			// call runs.
			return InternetClient.addFriend(userId, username);
		}

		@Override
	    public void onResult(int result) 
		{
			// Adding shares the reload path with removal, so a newly added friend appears once the
			// reload finishes.
			showResultAndReload(result);
		}
	}
	// Fin - proceso asíncrono para añadir un amigo
	
	
	// Controlador de la solicitud de borrado
	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The Yes and No buttons share this listener; only the positive button starts a
			// removal.
			if (which == Dialog.BUTTON_POSITIVE)	// Confirmado borrado
			{
				// Rechecks the stored position against the current list size before it is used as
				// an index.
				if ((selectedPosition >= 0) && (selectedPosition < friends.size()))
				{
					new DeleteFriendTask(userId, friends.get(selectedPosition).friendId).showProgress(FriendsActivity.this, getResources().getString(R.string.dialog_friends_deltitle), getResources().getString(R.string.dialog_friends_delmessage), R.drawable.iconinetserver);
				}
			}
		}
	};
	
	private View.OnClickListener addListener = new View.OnClickListener() 
	{
		// Opens a dialog where the user types a username; nothing is sent until that dialog's
		// positive button passes its checks.
		public void onClick(View v) { showAddFriendDialog(); }
	};
	
	private View.OnClickListener closeListener = new View.OnClickListener() 
	{
		public void onClick(View v) { finish(); }
	};
	
	// Click listener de un item de la lista
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			InternetClient.FriendInfo finfo = (InternetClient.FriendInfo) listView.getItemAtPosition(position);
		}
	};
	// Fin - click listener de un item de la lista
	
	// Fin - clases internas
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
	    

		// Leemos datos del usuario
		InternetClient.UserInfo uinfo = null;
	    Bundle extras = getIntent().getExtras();
		if (extras != null) uinfo = extras.<InternetClient.UserInfo>getParcelable("UserInfo");
		if (uinfo == null) uinfo = new InternetClient.UserInfo();
		// Every server call made by this screen uses this session id.
		userId = uinfo.sessionId;
		

	    this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Sin título
		setContentView(R.layout.online_friends);
	    ActivityHelper.setup(this);
		
		// Tipo de letra para los elementos de la lista
		typeface = ((AppGlobal)context.getApplicationContext()).getFont(context, 2);

		// Array dinámico y adaptador
		friends = new ArrayList<InternetClient.FriendInfo>();
		counterView = (TextView) findViewById(R.id.CounterId);
		// Created only after the friends list exists, since the adapter keeps a reference to it.
		adapter = new FriendAdapter(this, android.R.layout.simple_list_item_1, friends);
		listView = (ListView) findViewById(R.id.ListViewId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener); 
		// A long press on a row then calls onCreateContextMenu with the row's
		// AdapterContextMenuInfo.
		registerForContextMenu(listView);

		// Click en el botón Añadir
		Button but1Btn = (Button)findViewById(R.id.But1Id);
		but1Btn.setOnClickListener(addListener);
		// Click en el botón Cancelar
		Button but2Btn = (Button)findViewById(R.id.But2Id);
		but2Btn.setOnClickListener(closeListener);
		
		// Carga los datos 
		loadFriends();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		if (v.getId() == R.id.ListViewId) 
		{
			// Clears any earlier choice; a position is stored again only when the delete item is
			// picked.
			selectedPosition = -1;
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			menu.setHeaderTitle(getResources().getString(R.string.dialog_friends_Friend) + " : " + friends.get(info.position).friendName);
			// The icon uses the same rule as the row: a status of 0 or below is offline, and above
			// 0 is online.
			menu.setHeaderIcon((friends.get(info.position).friendStatus <= 0? R.drawable.iconfriend1 : R.drawable.iconfriend2));
			// Item id 1 is the value onContextItemSelected checks for a removal request.
			menu.add(0, 1, 0, R.string.dialog_friends_del);
		}
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == 1)	// Solicitud de borrado
		{
			// Saved here because the confirmation dialog's listener only receives the pressed
			// button, not the row.
			selectedPosition = info.position;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.dialog_friends_delconfirm)
			.setPositiveButton(R.string.yes, deleteConfirmListener)
			.setNegativeButton(R.string.no, deleteConfirmListener)
			.show();
		}
		// Reports every menu item as handled.
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	// Ejecuta el proceso de carga asíncrona de los datos desde el servidor
	public void loadFriends()
	{
		// A new task is created on each call, both for the first load and for every reload after
		// adding or removing a friend.
		new LoadFriendsTask(userId).showProgress(this, getResources().getString(R.string.dialog_friends_loadtitle), getResources().getString(R.string.dialog_friends_loadmessage), R.drawable.iconinetserver);
	}
	
	// Actualiza el arrayset la lista de amigos
	synchronized private void updateFriends(int result, ArrayList<InternetClient.FriendInfo> friendlist)
	{
    	// On failure, the list and counter keep their previous contents and only an error toast
    	// appears.
    	if (result == 0)	// Datos tomados correctamente
		{
			friends.clear();
			friends.addAll(friendlist);
			adapter.notifyDataSetChanged();

			if (friendlist.size() > 0)
			{
				// Counts friends whose status is above 0. For example, five friends with two
				// online give the counter1 text with " : 5", then the counter2 text with " : 2",
				// in green.
				int fonline = 0;
				for (int i = 0; i < friendlist.size(); i++)
				{
					if (friendlist.get(i).friendStatus > 0) fonline++;
				}
				counterView.setTextColor(0xFF40A020);
				counterView.setText(getResources().getString(R.string.dialog_friends_counter1) + " : " + friendlist.size() + " (" + getResources().getString(R.string.dialog_friends_counter2) + " : " + fonline + " )");
			}
			else
			{
				// An empty but successful load shows the nofriends text in grey.
				counterView.setTextColor(0xFF404040);
				counterView.setText(getResources().getString(R.string.dialog_friends_nofriends));
			}
		}
		else AppUtils.showLongToast(this, ErrorMessages.getMessage(context, result));
    }
	
	// Fin - Actualiza el arrayset la lista de amigos
	
	// Recarga la lista de amigos y muestra un notify si existe algún error
	synchronized private void showResultAndReload(int result)
	{
		// The error toast comes first; the reload still runs, so the list reflects the server
		// whatever the outcome.
		if (result != 0) 
		{
			AppUtils.showLongToast(this, ErrorMessages.getMessage(context, result));
		}
		loadFriends();
	}
	
	// Solicitud para añadir un nuevo amigo
	public synchronized void showAddFriendDialog() 
	{
		// A new input field is built for each dialog; it is final so the button and show listeners
		// can read it.
		final EditText input = new EditText(FriendsActivity.this);
	    // Stops typing at 80 characters; the stricter 64-character limit is enforced below when
	    // the user confirms.
	    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});

	    AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
	    builder.setTitle(R.string.dialog_friends_add);
	    builder.setMessage(R.string.dialog_friends_addtext);
	    builder.setView(input);

	    builder.setPositiveButton(R.string.dialog_friends_add, new DialogInterface.OnClickListener() 
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which) 
	    	{
	            String friendname = input.getText().toString().trim();
	            // An empty or all-blank entry closes the dialog without a message or a request.
	            if ((friendname != null) && (friendname.length() > 0))
	            {
					boolean noadd = false;

					// A name needs 4 to 64 characters, each a letter, a digit, '-', '_', '@' or
					// '.'. For example, "ab" and "ana pé" are rejected with a toast, while
					// "ana.p_2" is sent. The separate length checks repeat the bound already in
					// the pattern.
					if ((friendname.length() < 4) || (friendname.length() > 64) || !(Pattern.matches("^[-_@A-Za-z0-9\\.]{4,64}$", friendname)))
					{
						AppUtils.showToastRes(FriendsActivity.this, R.string.dialog_err_chkusername);
						noadd = true;
					}

					if (!noadd)
					{
						new AddFriendTask(userId, friendname).showProgress(FriendsActivity.this, getResources().getString(R.string.dialog_friends_addtitle), getResources().getString(R.string.dialog_friends_addmessage), R.drawable.iconinetserver);
					}
	            }
	        }
	    });

	    // No action is needed here; AlertDialog buttons dismiss the dialog on their own.
	    builder.setNegativeButton(R.string.dialog_friends_cancel, new DialogInterface.OnClickListener() 
	    {
	    	@Override
	        public void onClick(DialogInterface dialog, int which) 
	    	{
	        }
	    });

	    // The dialog is created before it is shown so the show listener can be attached in time to
	    // run on first display.
	    final AlertDialog myd = builder.create();

	    myd.setOnShowListener(new DialogInterface.OnShowListener() 
	    {
	    	@Override
	        public void onShow(DialogInterface dialog) 
	    	{
	    		// Asks for the soft keyboard on the input as soon as the dialog appears, so the
	    		// user can type at once.
	    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	        }
	    });

	    myd.show();

	}
	// Fin - Solicitud para añadir un nuevo amigo
	
	
}
