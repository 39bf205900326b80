/*
 * Runs the in-game menu as a per-frame state machine: `update()` draws one frame into the given
 * canvas, reads the pad bits and returns a code to the caller. From the top menu bar it leads into
 * item, skill, equip, quest, sub-quest, picture and system sub-screens, each of which counts its
 * own `m_nStep` through slide-in, browse and slide-out stages. All state is static and shared:
 * off-screen bitmaps redrawn only when their content changes, an 8-entry page buffer, a cursor, a
 * page number and an animation timer. The order of calls matters: construct, then `init()`, then
 * `update()` each frame. The exit phase recycles every bitmap, including those the constructor
 * made, so a new `CMenu` must be constructed before the next `init()`.
 */
package com.jalvalia.Rps05;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.io.UnsupportedEncodingException;

/**
 * Every field is static, so all instances share one menu state, and constructing another instance
 * replaces the bar and explain bitmaps.
 */
public class CMenu {


	/**
	 * The numeric order matters: `init` and `in` advance with `m_nPhase++`, and `ePhase_item +
	 * m_nMenu` maps top-menu entries 0 to 6 onto item, skill, equip, quest, subquest, pic and
	 * system.
	 */
	private static final int ePhase_init		= 0;
	private static final int ePhase_in			= 1;
	private static final int ePhase_choice		= 2;
	private static final int ePhase_choice_user	= 3;
	private static final int ePhase_item		= 4;
	private static final int ePhase_skill		= 5;
	private static final int ePhase_equip		= 6;
	private static final int ePhase_quest		= 7;
	private static final int ePhase_subquest	= 8;
	private static final int ePhase_pic			= 9;
	private static final int ePhase_system		= 10;
	private static final int ePhase_exit		= 11;


	/**
	 * Length of every slide animation, in the same units as the `fTime` passed to `update()`; the
	 * timer is clamped to it and divided by it to get progress.
	 */
	private static final int MOVE_TIME = 1024;


	/**
	 * Animation clock, reset to 0 at the start of each slide and counted up to `MOVE_TIME`.
	 */
	private static int m_fTime;


	/**
	 * Each bitmap below is paired with the canvas of the same suffix, and drawing into that canvas
	 * changes the bitmap that `update()` later blits.
	 */
	private static Bitmap	m_iList;
	/**
	 * Slots 0 to 2 hold one 156x400 status panel per party slot, drawn at `s_stpos`.
	 */
	private static Bitmap[]	m_iState = new Bitmap[4];
	private static Bitmap	m_iExplain;
	private static Bitmap	m_iMenu;
	private static Bitmap	m_iMenuBase;
	/**
	 * Full-screen picture for the picture viewer, loaded on demand in `pic_proc`.
	 */
	private static Bitmap	m_iView;


	private static Canvas	m_gList;
	private static Canvas[]	m_gState = new Canvas[4];
	private static Canvas	m_gExplain;
	private static Canvas	m_gMenu;
	private static Canvas	m_gMenuBase;


	/**
	 * The eight entries of the page being shown (item ids, skill ids or quest indices); 127 marks
	 * an empty row.
	 */
	private static int[]	m_nList = new int[8];


	/**
	 * Character id chosen in the party picker; `m_nLine` keeps the party slot it came from.
	 */
	private static int	m_nUser;
	private static int	m_nLine;
	/**
	 * Its meaning depends on the screen: the item id in item use, the list row of the skill in
	 * skill use, and the equipment slot 0 to 2 in equip.
	 */
	private static int	m_nChoice;
	/**
	 * Saved row cursor, restored when backing out of a target or equipment selection.
	 */
	private static int	m_nPrvCur;
	private static int	m_nPage;


	/**
	 * Row or party-slot cursor of the active screen; during the opening slide it holds the
	 * per-panel slide duration instead.
	 */
	private static int	m_nCur;
	/**
	 * Phase that `choice_user_proc` enters after a member is picked; during the opening slide it
	 * holds the stagger between panels.
	 */
	private static int	m_nNextPhase;
	private static int	m_nStep;


	/**
	 * Left x of the three status panels, 162 px apart, so the 156 px panels leave a 6 px gap.
	 */
	private static final int[] s_stpos = { 120, 282, 444 };


	/**
	 * Separate clock for the bobbing party-wide cursor, wrapped at 1 << 12 so it never grows
	 * without bound.
	 */
	private static int	m_fPartyCurTime;


	/**
	 * Set when the explain bar shows a refusal message, so the next cursor move puts the gold
	 * readout back.
	 */
	private static boolean	m_bMakeExplain;


	/**
	 * Index 0 to 7 of the highlighted top-menu entry.
	 */
	private static int		m_nMenu;


	private static int		m_nPhase;
	/**
	 * Tells a slide-out whether to return to the previous screen (true) or continue to target
	 * selection (false).
	 */
	private static boolean	m_bReturn;


	/**
	 * Working copies of the eight editable system settings plus two carried-through values; they
	 * are written back to `CData` only when the system screen is closed.
	 */
	private static int[]	m_nSys = new int[10];


	/**
	 * Values handed to the caller through `bgm()` and `se()`; `m_nSe` is overwritten every frame
	 * by the active handler, and -1 means no sound.
	 */
	private static int		m_nBgm;
	private static int		m_nSe;


	/**
	 * Creates only the 720 px wide top bar, its two-row source and the explain bar, which `init()`
	 * then draws into.
	 */
	public CMenu()
	{
		m_iMenuBase			= Bitmap.createBitmap( 720, 64, Bitmap.Config.ARGB_4444 );
		m_gMenuBase			= new Canvas( m_iMenuBase );
		m_iMenu				= Bitmap.createBitmap( 720, 32, Bitmap.Config.ARGB_4444 );
		m_gMenu				= new Canvas( m_iMenu );
		m_iExplain			= Bitmap.createBitmap( 720, 32, Bitmap.Config.ARGB_4444 );
		m_gExplain			= new Canvas( m_iExplain );
	}


	/**
	 * Builds the list and panel bitmaps, renders the bars and copies the stored settings into
	 * `m_nSys`, then starts at the opening slide. It depends on the constructor's canvases already
	 * existing.
	 */
	public void init()
	{
		m_iList				= Bitmap.createBitmap( 480, 400, Bitmap.Config.ARGB_4444 );
		m_gList				= new Canvas( m_iList );
		for ( int i = 0; i < 3; i++ )
		{
			m_iState[i]		= Bitmap.createBitmap( 156, 400, Bitmap.Config.ARGB_4444 );
			m_gState[i]		= new Canvas( m_iState[i] );
			// Frame style 6 is the unhighlighted panel look throughout this class; style 8 marks
			// selected panels.
			makeState( i, 6, -1 );
		}
		m_iState[3]			= Bitmap.createBitmap( 720, 400, Bitmap.Config.ARGB_4444 );
		m_gState[3]			= new Canvas( m_iState[3] );

		makeMenuBase();
		makeMenu( false );
		makeExplain( "" );

		// Volume is stored as 0 to 100 but edited in steps of 12, e.g. a stored 60 becomes step 5
		// and a stored 100 becomes step 8.
		m_nSys[0]			= CData.get( CData.D_BGMVOL ) / 12;
		m_nSys[1]			= CData.get( CData.D_SOFTKEY );
		m_nSys[2]			= CData.get( CData.D_MS );
		m_nSys[3]			= CData.get( CData.D_FPS );
		m_nSys[4]			= CData.get( CData.D_FPSVIEW );
		m_nSys[5]			= CData.get( CData.D_FIT );
		m_nSys[6]			= CData.get( CData.D_KEYSIZE );
		m_nSys[7]			= CData.get( CData.D_KEYSTYLE );
		m_nSys[8]			= CData.get( CData.D_SCRDIR );
		m_nSys[9]			= CData.get( CData.D_FRAME );


		m_bMakeExplain		= false;


		m_nPhase			= ePhase_init;
		m_nMenu				= 0;
		m_nCur				= 0;
		m_nPage				= 0;


		m_nBgm				= -1;
		m_nSe				= -1;


		// When file mode is 1, the menu reopens with entry 7 highlighted.
		if ( CData.m_nFileMode == 1 )
		{
			m_nMenu			= 7;
			makeMenu( true );
		}
	}


	/**
	 * Returns -1 while the menu stays open, 2 when top-menu entry 7 is confirmed, and 3 on the
	 * frame the menu closes. After 3 the bitmaps are recycled, so `update()` must not be called
	 * again without a new `CMenu` and `init()`.
	 */
	public int update( int fTime, int[] pad, Canvas gra )
	{
		int mode			= -1;
		switch ( m_nPhase )
		{
		case ePhase_init:
			int		t;

			// Treating 1 << 12 as one, t is 2 * 0.25 + 1 = 6144. Each panel then slides for 1024 /
			// 1.5 = 682 time units and starts 682 * 0.25 = 170 after the previous one. The last
			// panel therefore finishes at 340 + 682 = 1022, just before `MOVE_TIME`.
			t				= CMath.fx_mul( CMath.i2fx( 2 ), MOVE_TIME ) + 4096;
			m_nCur			= CMath.fx_div( MOVE_TIME, t );
			m_nNextPhase	= CMath.fx_mul( m_nCur, MOVE_TIME );
			makeMenu( false );

			m_nPhase++;
			// fall through
		case ePhase_in:
			// Clamping makes the final frame land exactly on the resting positions, however large
			// the last `fTime` step was.
			m_fTime			+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime		= MOVE_TIME;
			}

			CUtil.m_pPaint.setColor( CConst.COLOR[0] );
			gra.drawRect( 0, 0, 720, 480, CUtil.m_pPaint );

			t				= CMath.fx_ease( CMath.fx_div( m_fTime, MOVE_TIME ) );
			// Eased progress 0 to 1 maps to y from -32 to 0, with 2048 rounding the fixed-point
			// value, so the top bar drops in while the explain bar below rises from 480 to 448.
			t				= ( CMath.fx2i( CMath.fx_mul( t, CMath.i2fx( 32 ) ) + 2048 ) - 32 );
			gra.drawBitmap( m_iMenu, 0, t, null );
			gra.drawBitmap( m_iExplain, 0, 480 - ( t + 32 ), null );

			for ( int i = 0; i < 3; i++ )
			{
				if ( CData.m_nParty[i] != 127 )
				{
					t		= CMath.fx_mul( m_nNextPhase, CMath.i2fx( i ) );
					// Each panel's own progress is clamped to 0..1, so it waits until its stagger
					// has passed and then stops once arrived.
					t		= CMath.MATH_CLAMP( CMath.fx_div( m_fTime - t, m_nCur ), 0, 1 << 12 );
					// The offset shrinks from 720 to 0, so each panel slides in from the right
					// edge.
					t		= ( 720 - CMath.fx2i( CMath.fx_mul( t, CMath.i2fx( 720 ) ) + 2048 ) );
					gra.drawBitmap( m_iState[i], s_stpos[i] + t, 40, null );
				}
			}

			// The highlighted bar and zeroed scratch fields hand a clean state to `choice_proc`.
			if ( m_fTime >= MOVE_TIME )
			{
				makeMenu( true );

				m_nCur	= 0;
				m_nNextPhase			= 0;
				m_fTime					= 0;
				m_nPhase++;
			}
			break;
		case ePhase_choice:
			mode			= choice_proc( fTime, pad, gra );
			break;
		case ePhase_choice_user:
			mode			= choice_user_proc( fTime, pad, gra );
			break;
		case ePhase_item:
			mode			= item_proc( fTime, pad, gra );
			break;
		case ePhase_skill:
			mode			= skill_proc( fTime, pad, gra );
			break;
		case ePhase_equip:
			mode			= equip_proc( fTime, pad, gra );
			break;
		case ePhase_quest:
			mode			= quest_proc( fTime, pad, gra );
			break;
		case ePhase_subquest:
			mode			= sq_proc( fTime, pad, gra );
			break;
		case ePhase_pic:
			mode			= pic_proc( fTime, pad, gra );
			break;
		case ePhase_system:
			mode			= system_proc( fTime, pad, gra );
			break;
		// Releases everything this class allocated and reports 3 to the caller in the same frame.
		case ePhase_exit:
			m_gList			= null;
			m_iList.recycle();
			m_iList			= null;
			for ( int i = 0; i < 3; i++ )
			{
				m_gState[i]	= null;
				m_iState[i].recycle();
				m_iState[i]	= null;
			}
			m_gMenuBase		= null;
			m_iMenuBase.recycle();
			m_iMenuBase		= null;
			m_gMenu			= null;
			m_iMenu.recycle();
			m_iMenu			= null;
			m_gExplain		= null;
			m_iExplain.recycle();
			m_iExplain		= null;

			mode			= 3;
			break;
		}


		return( mode );
	}


	/**
	 * Top-menu bar: left and right (bits 2 and 4) move around the eight entries, 0x10 enters one
	 * and 0x20 closes the menu.
	 */
	private int choice_proc( int fTime, int[] pad, Canvas gra )
	{
		int mode			= -1;
		int se				= -1;


		renderBase( gra );
		for ( int i = 0; i < 3; i++ )
		{
			if ( CData.m_nParty[i] != 127 )
			{
				gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
			}
		}
		// The cursor sits 24 px left of the 60 px cell of the highlighted entry, e.g. entry 3 puts
		// it at x 276.
		CUtil.updateCursor( gra, 120 + 60 * m_nMenu - 24, 0, fTime );


		if ( ( pad[1] & 2 ) != 0 )
		{
			se				= 3;
			m_nMenu--;
			// Both directions wrap, so moving left from 0 goes to 7 and moving right from 7 goes
			// to 0.
			if ( m_nMenu < 0 )
			{
				m_nMenu		= 7;
			}
			makeMenu( true );
		}
		else if ( ( pad[1] & 4 ) != 0 )
		{
			se				= 3;
			m_nMenu++;
			if ( m_nMenu > 7 )
			{
				m_nMenu		= 0;
			}
			makeMenu( true );
		}
		else if ( ( pad[1] & 0x10 ) != 0 )
		{
			se				= 1;
			// Entries 0 and 3 to 6 open their screen directly. Entries 1 and 2 need a party member
			// first, so they go through the picker, with the target phase kept in `m_nNextPhase`.
			switch( m_nMenu )
			{
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
				m_nStep					= 0;
				m_nPage					= 0;

				m_nPhase				= ePhase_item + m_nMenu;
				break;
			case 1:
			case 2:
				// Highlights panel 0 because the picker below starts with `m_nCur` set to 0.
				makeState( 0, 8, -1 );

				m_nNextPhase			= ePhase_item + m_nMenu;
				m_nPhase				= ePhase_choice_user;
				break;
			case 7:
				// Entry 7 only sets the file mode and returns 2, leaving the phase unchanged for
				// the caller to act on.
				CData.m_nFileMode		= 1;

				mode					= 2;
				break;
			}
			m_nCur						= 0;
			m_fTime						= 0;
		}
		else if ( ( pad[1] & 0x20 ) != 0 )
		{
			// Backing out clears file mode, so the next `init()` starts on entry 0 instead of 7.
			CData.m_nFileMode			= 0;

			se							= 2;
			m_nPhase					= ePhase_exit;
		}


		m_nSe			= se;


		return( mode );
	}


	/**
	 * Party picker for skill and equip: left and right step between filled slots, and confirming
	 * on a filled slot stores both the slot and its character.
	 */
	private int choice_user_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		for ( int i = 0; i < 3; i++ )
		{
			if ( CData.m_nParty[i] != 127 )
			{
				gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
			}
		}
		CUtil.updateCursor( gra, s_stpos[m_nCur] - 8, 104, fTime );


		if ( ( pad[1] & 2 ) != 0 )
		{
			se							= 3;

			// The panel is redrawn unhighlighted before the cursor moves and highlighted after, so
			// exactly one panel stays marked.
			makeState( m_nCur, 6, -1 );
			setCharCur( -1 );
			makeState( m_nCur, 8, -1 );
		}
		else if ( ( pad[1] & 4 ) != 0 )
		{
			se							= 3;

			makeState( m_nCur, 6, -1 );
			setCharCur( 1 );
			makeState( m_nCur, 8, -1 );
		}
		else if ( ( pad[1] & 0x10 ) != 0 )
		{
			// An empty slot (127) refuses with sound 2 and stays in the picker.
			if ( CData.m_nParty[m_nCur] != 127 )
			{
				se						= 1;
				m_nLine					= m_nCur;
				m_nUser					= CData.m_nParty[m_nCur];
				m_nStep					= 0;

				m_fTime					= 0;
				m_nPhase				= m_nNextPhase;
			}
			else
			{
				se						= 2;
			}
		}
		else if ( ( pad[1] & 0x20 ) != 0 )
		{
			se							= 2;

			makeState( m_nCur, 6, -1 );
			m_nPhase					= ePhase_choice;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Item screen. Step 0 builds the page, 1 slides the list in, 2 browses, 3 slides it out, and 4
	 * picks the party member to use the chosen item on.
	 */
	private int item_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		switch ( m_nStep )
		{
		case 0:
			// A type of 127 lists every held item, with no filtering by type.
			setItem( m_nPage, 127, 127 );
			makeItemList( m_nCur, false );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 2:
			gra.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( gra, 164, 46 + m_nCur * 32, fTime );

			// Read before the cursor moves, so a confirm acts on the row the cursor was on this
			// frame.
			int		n					= m_nList[m_nCur];

			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				// Masking with 7 wraps the eight rows, e.g. -1 & 7 = 7 and 8 & 7 = 0.
				m_nCur					&= 7;
				makeItemList( m_nCur, false );
				// A refusal message would otherwise stay in the explain bar after the cursor has
				// left the item it described.
				if ( m_bMakeExplain == true )
				{
					makeExplain( "" );
					m_bMakeExplain		= false;
				}
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				m_nCur					&= 7;
				makeItemList( m_nCur, false );
				if ( m_bMakeExplain == true )
				{
					makeExplain( "" );
					m_bMakeExplain		= false;
				}
			}
			else if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				m_nPage--;
				if ( m_nPage < 0 )
				{
					// Item pages wrap between 0 and 7, matching the "/ 8" that `makeItemList`
					// draws.
					m_nPage				= 7;
				}
				setItem( m_nPage, 127, 127 );
				makeItemList( m_nCur, false );
				if ( m_bMakeExplain == true )
				{
					makeExplain( "" );
					m_bMakeExplain		= false;
				}
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				m_nPage++;
				if ( m_nPage > 7 )
				{
					m_nPage				= 0;
				}
				setItem( m_nPage, 127, 127 );
				makeItemList( m_nCur, false );
				if ( m_bMakeExplain == true )
				{
					makeExplain( "" );
					m_bMakeExplain		= false;
				}
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				if ( n != 127 )
				{
					// Only item types below 14 can be used from this screen; others show the
					// refusal message.
					if ( CItem.type( n ) < 14 )
					{
						se				= 1;
						m_nPrvCur		= m_nCur;
						m_nCur			= 0;
						// Target 0 means a single member, so only the cursor's panel is
						// highlighted; any other target highlights every filled panel.
						if ( CItem.target( n ) == 0 )
						{
							setStateAll( 6 );
							makeState( m_nCur, 8, -1 );
						}
						else
						{
							setStateAll( 8 );
						}
						// Holds the item id, not the row, because the row list can change while
						// items are used up.
						m_nChoice		= n;

						m_fTime			= 0;
						m_bReturn		= false;
						m_nStep++;
					}
					else
					{
						se				= 2;
						makeExplain( CConst.MSG_ITEM[0] );//つかえない。。
						m_bMakeExplain	= true;
					}
				}
				else
				{
					se					= 2;
					makeExplain( CConst.MSG_ITEM[0] );
					m_bMakeExplain		= true;
				}
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				// Cancel reuses the slide-out step with `m_bReturn` set, so step 3 ends by
				// returning to the top menu instead of entering step 4.
				se						= 2;
				setStateAll( 6 );
				m_bReturn				= true;
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 3:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			// When the slide finishes with `m_bReturn` false, `m_nStep` becomes 4, the target
			// picker.
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
				if ( m_bReturn == true )
				{
					m_nPhase			= ePhase_choice;
				}
			}
			break;
		case 4:
			for ( int i = 0; i < 3; i++ )
			{
				if ( CData.m_nParty[i] != 127 )
				{
					gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
				}
			}
			CUtil.updateCursor( gra, s_stpos[m_nCur] - 8, 104, fTime );

			if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				makeState( m_nCur, 6, -1 );
				setCharCur( -1 );
				makeState( m_nCur, 8, -1 );
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				makeState( m_nCur, 6, -1 );
				setCharCur( 1 );
				makeState( m_nCur, 8, -1 );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				int		chr				= CData.m_nParty[m_nCur];
				// The held count is checked on every use, so repeated confirms stop once the last
				// one is spent.
				if ( ( chr != 127 ) && ( CData.m_nItem[m_nChoice] > 0 ) )
				{
					switch( CItem.type( m_nChoice ) )
					{
					// Type 0 restores HP by twice its power, type 1 does the same for MP, and type
					// 2 tops up both by adding the maximums. Each is refused with sound 2 when
					// that stat is already full.
					case 0:
						if ( CData.m_nMHp[chr] > CData.m_nHp[chr] )
						{
							se					= 15;
							// Example: an item of power 15 adds 30 HP, after which one is removed
							// from the inventory and the panel is redrawn with the new value.
							CData.addHp( chr, CItem.pow( m_nChoice ) * 2 );
							CData.outItem( m_nChoice, 1 );
							makeState( m_nCur, 8, -1 );
						}
						else
						{
							se					= 2;
						}
						break;
					case 1:
						if ( CData.m_nMMp[chr] > CData.m_nMp[chr] )
						{
							se					= 15;
							CData.addMp( chr, CItem.pow( m_nChoice ) * 2 );
							CData.outItem( m_nChoice, 1 );
							makeState( m_nCur, 8, -1 );
						}
						else
						{
							se					= 2;
						}
						break;
					case 2:
						if ( ( CData.m_nMHp[chr] > CData.m_nHp[chr] ) || ( CData.m_nMMp[chr] > CData.m_nMp[chr] ) )
						{
							se					= 15;
							CData.addHp( chr, CData.m_nMHp[chr] );
							CData.addMp( chr, CData.m_nMMp[chr] );
							CData.outItem( m_nChoice, 1 );
							makeState( m_nCur, 8, -1 );
						}
						else
						{
							se					= 2;
						}
						break;
					default:
						se						= 2;
						break;
					}
				}
				else
				{
					se						= 2;
				}
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				// Backing out rebuilds the page, because counts may have dropped to zero and
				// removed rows. It then replays the slide-in from step 1.
				se						= 2;
				m_nCur					= m_nPrvCur;
				setItem( m_nPage, 127, 127 );
				makeItemList( m_nCur, false );
				m_nStep					= 1;
			}
			break;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Skill screen for the picked member (`m_nUser`). Step 2 marks a row, and step 3 either uses
	 * it, when the same row is confirmed again, or swaps the two rows. Step 4 slides out, and step
	 * 5 picks targets.
	 */
	private int skill_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		switch ( m_nStep )
		{
		case 0:
			m_nCur						= 0;
			setSkill( m_nUser );
			makeSkillList( m_nCur );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 2:
			gra.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( gra, 164, 46 + m_nCur * 32, fTime );

			int		i					= m_nList[m_nCur];

			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				m_nCur					&= 7;
				makeSkillList( m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				m_nCur					&= 7;
				makeSkillList( m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				se						= 1;
				// Remembers the marked row; step 3 draws icon 18 there and compares it with the
				// second confirm.
				m_nPrvCur				= m_nCur;

				m_fTime					= 0;
				m_nStep++;
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				se						= 2;
				// Returning to the picker puts the cursor back on this member's panel and
				// highlights it.
				m_nCur					= m_nLine;
				m_bReturn				= true;

				setStateAll( 6 );
				makeState( m_nCur, 8, -1 );

				m_nStep					= 4;
			}
			break;
		case 3:
			gra.drawBitmap( m_iList, 120, 40, null );
			gra.drawBitmap( CData.icon( 18 ), 172, 50 + m_nPrvCur * 32, null );
			CUtil.updateCursor( gra, 164, 46 + m_nCur * 32, fTime );

			int		n;

			n			= m_nList[m_nCur];
			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				m_nCur					&= 7;
				makeSkillList( m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				m_nCur					&= 7;
				makeSkillList( m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				// Confirming the marked row again means use; confirming a different row swaps the
				// two skill slots.
				if ( m_nPrvCur == m_nCur )
				{
					// Refused when the row is empty, the skill type is 3 or higher, or the user
					// has less MP than it costs.
					if ( ( n == 127 ) || ( CSkill.type( n ) >= 3 ) || ( CSkill.mp( n ) > CData.m_nMp[m_nUser] ) )
					{
						se					= 2;
					}
					else
					{
						m_nChoice			= m_nCur;
						m_nCur				= 0;
						se					= 1;
						m_bReturn			= false;
						// The same single or all-party highlight rule as items, decided by the
						// skill's target.
						if ( CSkill.target( m_nList[m_nChoice] ) == 0 )
						{
							setStateAll( 6 );
							makeState( m_nCur, 8, -1 );
						}
						else
						{
							setStateAll( 8 );
						}
						m_nStep++;
					}
				}
				else
				{
					se						= 3;

					// The swap writes straight into `CData.m_nSkill`, so the new order persists.
					// `m_nList` is then reloaded so the redraw matches.
					n						= CData.m_nSkill[m_nUser][m_nCur];
					CData.m_nSkill[m_nUser][m_nCur]		= CData.m_nSkill[m_nUser][m_nPrvCur];
					CData.m_nSkill[m_nUser][m_nPrvCur]	= n;
					for ( i = 0; i < 8; i++ )
					{
						m_nList[i]		= CData.m_nSkill[m_nUser][i];
					}
					makeSkillList( m_nCur );
					m_nStep				= 2;
				}
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				se						= 2;
				m_nStep					= 2;
				m_nCur					= m_nPrvCur;
			}
			break;
		case 4:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
				if ( m_bReturn == true )
				{
					m_nCur				= m_nLine;

					makeState( m_nCur, 8, -1 );

					m_nPhase			= ePhase_choice_user;
				}
			}
			break;
		case 5:
			// `m_nChoice` is the list row saved in step 3, so this looks up the skill id again.
			n			= m_nList[m_nChoice];
			if ( CSkill.target( n ) == 0 )
			{
				for ( i = 0; i < 3; i++ )
				{
					if ( CData.m_nParty[i] != 127 )
					{
						gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
					}
				}
				CUtil.updateCursor( gra, s_stpos[m_nCur] - 8, 104, fTime );
			}
			else
			{
				for ( i = 0; i < 3; i++ )
				{
					if ( CData.m_nParty[i] != 127 )
					{
						gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
					}
				}
				// All-party skills have no movable cursor; bobbing markers sit beside every filled
				// panel.
				updatePartyCursor( gra, 8, 104, fTime );
			}

			// Left and right only move the cursor for single-target skills.
			if ( ( pad[1] & 2 ) != 0 )
			{
				if ( CSkill.target( n ) == 0 )
				{
					se					= 3;
					makeState( m_nCur, 6, -1 );
					setCharCur( -1 );
					makeState( m_nCur, 8, -1 );
				}
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				if ( CSkill.target( n ) == 0 )
				{
					se					= 3;
					makeState( m_nCur, 6, -1 );
					setCharCur( 1 );
					makeState( m_nCur, 8, -1 );
				}
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				boolean			use = false;

				// MP is checked again here because repeated uses in this step spend it.
				if ( CSkill.mp( n ) <= CData.m_nMp[m_nUser] )
				{
					if ( CSkill.target( n ) == 0 )
					{
						int		chr				= CData.m_nParty[m_nCur];
						if ( chr != 127 )
						{
							switch( CSkill.type( n ) )
							{
							case 0:
								if ( CData.m_nMHp[chr] > CData.m_nHp[chr] )
								{
									se				= 15;
									CData.addHp( chr, CSkill.pow( n ) * 2 );
									CData.addMp( m_nUser, -CSkill.mp( n ) );
									makeState( m_nCur, 8, -1 );

									// When the target is someone else, the caster's panel is
									// redrawn too, so its lower MP shows. It is drawn in the plain
									// style because only the target is highlighted.
									if ( CData.m_nParty[m_nCur] != m_nUser )
									{
										for ( i = 0; i < 3; i++ )
										{
											if ( CData.m_nParty[i] == m_nUser )
											{
												makeState( i, 6, -1 );
												break;
											}
										}
									}
								}
								else
								{
									se				= 2;
								}
								break;
							case 1:
								if ( CData.m_nMMp[chr] > CData.m_nMp[chr] )
								{
									se				= 15;
									CData.addMp( chr, CSkill.pow( n ) * 2 );
									CData.addMp( m_nUser, -CSkill.mp( n ) );
									makeState( m_nCur, 8, -1 );

									if ( CData.m_nParty[m_nCur] != m_nUser )
									{
										for ( i = 0; i < 3; i++ )
										{
											if ( CData.m_nParty[i] == m_nUser )
											{
												makeState( i, 6, -1 );
												break;
											}
										}
									}
								}
								else
								{
									se				= 2;
								}
								break;
							case 2:
								if ( ( CData.m_nMHp[chr] > CData.m_nHp[chr] ) || ( CData.m_nMMp[chr] > CData.m_nMp[chr] ) )
								{
									se				= 15;
									CData.addHp( chr, CData.m_nMHp[chr] );
									CData.addMp( chr, CData.m_nMMp[chr] );
									CData.addMp( m_nUser, -CSkill.mp( n ) );
									makeState( m_nCur, 8, -1 );

									if ( CData.m_nParty[m_nCur] != m_nUser )
									{
										for ( i = 0; i < 3; i++ )
										{
											if ( CData.m_nParty[i] == m_nUser )
											{
												makeState( i, 6, -1 );
												break;
											}
										}
									}
								}
								else
								{
									se				= 2;
								}
								break;
							}
						}
						else
						{
							se					= 2;
						}
					}
					else
					{
						// Party-wide types 0 and 1 heal every filled slot that is not full. MP is
						// charged once, and only when at least one member gained something.
						switch( CSkill.type( n ) )
						{
						case 0:
							use = false;
							for ( i = 0; i < 3; i++ )
							{
								int		chr				= CData.m_nParty[i];
								if ( ( chr != 127 ) && ( CData.m_nMHp[chr] > CData.m_nHp[chr] ) )
								{
									CData.addHp( chr, CSkill.pow( n ) * 2 );
									use = true;
								}
							}
							if ( use == true )
							{
								se				= 15;
								CData.addMp( m_nUser, -CSkill.mp( n ) );
							}
							else
							{
								se					= 2;
							}
							break;
						case 1:
							use = false;
							for ( i = 0; i < 3; i++ )
							{
								int		chr				= CData.m_nParty[i];
								if ( ( chr != 127 ) && ( CData.m_nMMp[chr] > CData.m_nMp[chr] ) )
								{
									CData.addMp( chr, CSkill.pow( n ) * 2 );
									use = true;
								}
							}
							if ( use == true )
							{
								se				= 15;
								CData.addMp( m_nUser, -CSkill.mp( n ) );
							}
							else
							{
								se					= 2;
							}
							break;
						}
						// Every filled panel is redrawn highlighted, since any of them may have
						// changed.
						for ( i = 0; i < 3; i++ )
						{
							if ( CData.m_nParty[i] != 127 )
							{
								makeState( i, 8, -1 );
							}
						}
					}
				}
				else
				{
					se					= 2;
				}

			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				// Backing out clears the highlights, marks the caster's panel, restores the row
				// and replays the list slide-in from step 1 without rebuilding it.
				se						= 2;
				for ( i = 0; i < 3; i++ )
				{
					if ( CData.m_nParty[i] != 127 )
					{
						makeState( i, 6, -1 );
					}
				}
				m_nCur					= m_nPrvCur;
				makeState( m_nLine, 8, -1 );
				m_nStep					= 1;
				m_fTime					= 0;
			}
			break;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Equip screen for the picked member: step 1 chooses one of three equipment slots on the
	 * panel, steps 2 to 4 slide a filtered item list in, browse it and slide it out, then control
	 * returns to step 1.
	 */
	private int equip_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		switch ( m_nStep )
		{
		case 0:
			m_nCur						= 0;
			// Passing the slot index highlights that equipment row inside the member's panel.
			makeState( m_nLine, 6, m_nCur );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			for ( int i = 0; i < 3; i++ )
			{
				if ( CData.m_nParty[i] != 127 )
				{
					gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
				}
			}
			// 344 is the panel's y of 40 plus its equipment area at 304, so the cursor lines up
			// with row `m_nCur`.
			CUtil.updateCursor( gra, s_stpos[m_nLine] - 8, 344 + m_nCur * 32, fTime );
			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				if ( m_nCur < 0 )
				{
					m_nCur				= 2;
				}

				makeState( m_nLine, 6, m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				if ( m_nCur > 2 )
				{
					m_nCur				= 0;
				}

				makeState( m_nLine, 6, m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				se						= 1;
				m_nChoice				= m_nCur;
				m_nCur					= 0;
				m_nPage					= 0;

				// Slot s lists items of type s + 22. For slot 2 that is 24, which `setItem` treats
				// as any type above 23.
				setItem( m_nPage, m_nChoice + 22, m_nUser );
				makeItemList( m_nCur, true );

				m_fTime					= 0;
				m_nStep++;
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				se						= 2;

				m_nCur					= m_nLine;
				makeState( m_nCur, 8, -1 );
				m_nPhase				= ePhase_choice_user;
			}
			break;
		case 2:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 3:
			gra.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( gra, 164, 46 + m_nCur * 32, fTime );

			int		n;

			n							= m_nList[m_nCur];
			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				m_nCur					&= 7;
				makeItemList( m_nCur, true );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				m_nCur					&= 7;
				makeItemList( m_nCur, true );
			}
			else if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				m_nPage--;
				if ( m_nPage < 0 )
				{
					m_nPage				= 7;
				}
				setItem( m_nPage, m_nChoice + 22, m_nUser );
				makeItemList( m_nCur, true );
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				m_nPage++;
				if ( m_nPage > 7 )
				{
					m_nPage				= 0;
				}
				setItem( m_nPage, m_nChoice + 22, m_nUser );
				makeItemList( m_nCur, true );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				if ( n != 127 )
				{
					se					= 1;

					// The old item goes back into the inventory and the new one comes out, so the
					// total count is preserved. The list is rebuilt because the counts changed.
					int		t1			= CData.m_nEquip[m_nUser][m_nChoice];
					CData.m_nEquip[m_nUser][m_nChoice]		= n;
					CData.outItem( n, 1 );
					CData.inItem( t1, 1 );

					setItem( m_nPage, m_nChoice + 22, m_nUser );
					m_nCur				= m_nChoice;
					// Recomputes the member's stats from the new equipment before the panel is
					// redrawn.
					CData.setParam( m_nUser, false );
					makeState( m_nLine, 6, m_nCur );

					m_nStep				= 4;
				}
				else
				{
					se					= 2;
				}
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				// Cancel restores the slot cursor and reuses the slide-out of step 4.
				se						= 2;
				m_nCur					= m_nChoice;
				m_nChoice				= 0;
				m_nStep					= 4;
			}
			break;
		case 4:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep					= 1;
			}
			break;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Read-only quest log: rows and pages can be browsed, confirm does nothing, and cancel slides
	 * out to the top menu.
	 */
	private int quest_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		switch ( m_nStep )
		{
		case 0:
			setQuest( m_nPage );
			makeQuestList( m_nCur );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 2:
			gra.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( gra, 132, 46 + m_nCur * 32, fTime );

			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				m_nCur					&= 7;
				makeQuestList( m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				m_nCur					&= 7;
				makeQuestList( m_nCur );
			}
			else if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				m_nPage--;
				if ( m_nPage < 0 )
				{
					// The page count is `CQuest.max() / 8`, so backing up from page 0 wraps to the
					// last full page.
					m_nPage				= ( ( CQuest.max() / 8 ) - 1 );
				}
				setQuest( m_nPage );
				makeQuestList( m_nCur );
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				m_nPage++;
				if ( m_nPage >= ( CQuest.max() / 8 ) )
				{
					m_nPage				= 0;
				}
				setQuest( m_nPage );
				makeQuestList( m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				se						= 2;
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 3:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep					= 0;
				m_nPhase				= ePhase_choice;
			}
			break;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Same browsing flow as the quest log, but over sub-quests.
	 */
	private int sq_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		switch ( m_nStep )
		{
		case 0:
			setSQ( m_nPage );
			makeSQList( m_nCur );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 2:
			gra.drawBitmap( m_iList, 120, 40, null );
			CUtil.updateCursor( gra, 132, 46 + m_nCur * 32, fTime );

			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				m_nCur					&= 7;
				makeSQList( m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				m_nCur					&= 7;
				makeSQList( m_nCur );
			}
			else if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				m_nPage--;
				if ( m_nPage < 0 )
				{
					m_nPage				= ( ( CQuestSub.max() / 8 ) - 1 );
				}
				setSQ( m_nPage );
				makeSQList( m_nCur );
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				m_nPage++;
				if ( m_nPage >= ( CQuestSub.max() / 8 ) )
				{
					m_nPage				= 0;
				}
				setSQ( m_nPage );
				makeSQList( m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				se						= 2;
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 3:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep					= 0;
				m_nPhase				= ePhase_choice;
			}
			break;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Picture gallery: 24 thumbnails in a 6 by 4 grid. An unlocked one can be opened full screen
	 * in step 4, and closing it returns to the grid in step 2.
	 */
	private int pic_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		if ( m_nStep != 7 )
		{
			renderBase( gra );
		}
		switch ( m_nStep )
		{
		case 0:
			makePicList( m_nCur );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 2:
			gra.drawBitmap( m_iList, 120, 40, null );
			// Each grid cell is 80 px wide and 100 px tall, so e.g. cursor 8 (column 2, row 1)
			// sits at x 268, y 168.
			CUtil.updateCursor( gra, 120 - 12 + ( m_nCur % 6 ) * 80, 68 + ( m_nCur / 6 ) * 100, fTime );

			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				// Up and down move by a whole row and wrap top to bottom, e.g. 2 - 6 = -4 becomes
				// 20. Left and right move by one and wrap across the whole grid.
				m_nCur					-= 6;
				if ( m_nCur < 0 )
				{
					m_nCur				+= 24;
				}
				makePicList( m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur					+= 6;
				if ( m_nCur >= 24 )
				{
					m_nCur				-= 24;
				}
				makePicList( m_nCur );
			}
			else if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				if ( m_nCur < 0 )
				{
					m_nCur				+= 24;
				}
				makePicList( m_nCur );
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				if ( m_nCur >= 24 )
				{
					m_nCur				-= 24;
				}
				makePicList( m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
				// Picture i counts as unlocked when sub-quest entry 40 + i has a state above 1,
				// the same test `makePicList` uses.
				if ( CData.m_nSQ[m_nCur + 40] > 1 )
				{
					se					= 1;
					try
					{
						// The file name is 100 plus the index, e.g. index 5 loads "e105.png". A
						// failed load is ignored, and `m_iView` keeps whatever it held before.
						m_iView			= CUtil.createImage( "e" + ( 100 + m_nCur ) + ".png", 0 );
					}
					catch ( Exception e ) {}

					m_fTime				= 0;
					m_nStep				= 4;
				}
				else
				{
					se					= 2;
				}
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				// Every panel is redrawn unhighlighted before leaving, for all three slots
				// including empty ones.
				for ( int i = 0; i < 3; i++ )
				{
					makeState( i, 6, -1 );
				}
				se						= 2;
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 3:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep					= 0;
				m_nPhase				= ePhase_choice;
			}
			break;
		case 4:
			// Drawn over the base so it covers the whole 720x480 frame; either confirm or cancel
			// closes it.
			gra.drawBitmap( m_iView, 0, 0, null );
			if ( ( ( pad[1] & 0x10 ) != 0 ) || ( ( pad[1] & 0x20 ) != 0 ) )
			{
				se						= 2;
				m_fTime					= 0;
				m_nStep					= 2;
			}
			break;

		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * System settings. Up and down pick one of eight rows, and left and right change its value
	 * with wraparound. Some changes apply at once, and cancel writes all of them to `CData` before
	 * sliding out.
	 */
	private int system_proc( int fTime, int[] pad, Canvas gra )
	{
		int se							= -1;


		renderBase( gra );
		switch ( m_nStep )
		{
		case 0:
			m_nCur						= 0;
			makeSystemList( m_nCur );

			m_fTime						= 0;
			m_nStep++;
			// fall through
		case 1:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, true );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 2:
			gra.drawBitmap( m_iList, 120, 40, null );
			// Setting rows are 36 px apart, unlike the 32 px of the other lists.
			CUtil.updateCursor( gra, 120, 46 + m_nCur * 36, fTime );

			if ( ( pad[1] & 1 ) != 0 )
			{
				se						= 3;
				m_nCur--;
				if ( m_nCur < 0 )
				{
					m_nCur				= 7;
				}
				makeSystemList( m_nCur );
			}
			else if ( ( pad[1] & 8 ) != 0 )
			{
				se						= 3;
				m_nCur++;
				if ( m_nCur > 7 )
				{
					m_nCur				= 0;
				}
				makeSystemList( m_nCur );
			}
			else if ( ( pad[1] & 2 ) != 0 )
			{
				se						= 3;
				// The value changes first and is range-checked per row, so each case only has to
				// handle wrapping.
				m_nSys[m_nCur]--;
				switch( m_nCur )
				{
				case 0:
					// Volume runs 0 to 8 and is applied at once as 0 to 96 to both music and
					// effects.
					if ( m_nSys[m_nCur] < 0 )
					{
						m_nSys[m_nCur] = 8;
					}
				    CSound.setBgmVol( m_nSys[m_nCur] * 12 );
				    CSound.setSeVol( m_nSys[m_nCur] * 12 );
					break;
				case 1:
					// Two-state rows toggle by masking, so -1 & 1 = 1 and 2 & 1 = 0.
					m_nSys[m_nCur]	&= 0x01;
					break;
				case 2:
					if ( m_nSys[m_nCur] < 0 )
					{
						m_nSys[m_nCur] = 2;
					}
					break;
				case 3:
					if ( m_nSys[m_nCur] < 0 )
					{
						m_nSys[m_nCur] = 2;
					}
					// The index 0 to 2 selects an entry of the `CConst.FPS` table and is applied
					// at once.
					CData.setFPS( CConst.FPS[m_nSys[m_nCur]] );
					break;
				case 4:
					m_nSys[m_nCur]	&= 0x01;
					CData.m_bFPS	= m_nSys[m_nCur] != 0;
					break;
				case 5:
					m_nSys[m_nCur]	&= 0x01;
					CData.m_bFit	= m_nSys[m_nCur] != 0;

					// The fit setting takes effect immediately by resizing the screen.
					Rps05SurfaceView.setScreenSize();
					break;
				case 6:
					if ( m_nSys[m_nCur] < 0 )
					{
						m_nSys[m_nCur] = 4;
					}
					CData.m_nKeySize = m_nSys[m_nCur];

					// Key size (0 to 4) and key style (0 to 1) relayout the on-screen keys
					// immediately.
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				case 7:
					if ( m_nSys[m_nCur] < 0 )
					{
						m_nSys[m_nCur] = 1;
					}
					CData.m_nKeyStyle = m_nSys[m_nCur];
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				}
				makeSystemList( m_nCur );
			}
			else if ( ( pad[1] & 4 ) != 0 )
			{
				se						= 3;
				m_nSys[m_nCur]++;
				switch( m_nCur )
				{
				case 0:
					if ( m_nSys[m_nCur] > 8 )
					{
						m_nSys[m_nCur] = 0;
					}
				    CSound.setBgmVol( m_nSys[m_nCur] * 12 );
				    CSound.setSeVol( m_nSys[m_nCur] * 12 );
					break;
				case 1:
					m_nSys[m_nCur]	&= 0x01;
					break;
				case 2:
					if ( m_nSys[m_nCur] > 2 )
					{
						m_nSys[m_nCur] = 0;
					}
					break;
				case 3:
					if ( m_nSys[m_nCur] > 2 )
					{
						m_nSys[m_nCur] = 0;
					}
					CData.setFPS( CConst.FPS[m_nSys[m_nCur]] );
					break;
				case 4:
					m_nSys[m_nCur]	&= 0x01;
					CData.m_bFPS	= m_nSys[m_nCur] != 0;
					break;
				case 5:
					m_nSys[m_nCur]	&= 0x01;
					CData.m_bFit	= m_nSys[m_nCur] != 0;
					Rps05SurfaceView.setScreenSize();
					break;
				case 6:
					if ( m_nSys[m_nCur] > 4 )
					{
						m_nSys[m_nCur] = 0;
					}
					CData.m_nKeySize = m_nSys[m_nCur];
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				case 7:
					if ( m_nSys[m_nCur] > 1 )
					{
						m_nSys[m_nCur] = 0;
					}
					CData.m_nKeyStyle = m_nSys[m_nCur];
					CUi.setKeyLayout();
					CUi.addCommand( 5, 1 );
					break;
				}
				makeSystemList( m_nCur );
			}
			else if ( ( pad[1] & 0x10 ) != 0 )
			{
			}
			else if ( ( pad[1] & 0x20 ) != 0 )
			{
				// Closing both stores each value and refreshes the live `CData` flags that depend
				// on it, such as `m_bMapSoftKey` and `m_nMsgSpeed`. Rows 1 and 2 take effect only
				// here.
				se						= 2;
				// Closing writes every value back to CData. m_nSys[6] goes to D_KEYSIZE and
				// m_nSys[7] to D_KEYSTYLE, the same crossed pairing init reads. m_nSys[8] and [9]
				// are only carried through unchanged.
				CData.set( CData.D_BGMVOL, CMath.MATH_CLAMP( m_nSys[0] * 12, 0, 100 ) );

				CData.set( CData.D_SOFTKEY, m_nSys[1] );
				CData.m_bMapSoftKey	= CData.get( CData.D_SOFTKEY ) != 0;
				CData.set( CData.D_MS, m_nSys[2] );
				CData.m_nMsgSpeed	= m_nSys[2];
				CData.set( CData.D_FPS, m_nSys[3] );
				CData.setFPS( CConst.FPS[m_nSys[3]] );
				CData.set( CData.D_FPSVIEW, m_nSys[4] );
				CData.m_bFPS	= CData.get( CData.D_FPSVIEW ) != 0;
				CData.set( CData.D_FIT, m_nSys[5] );
				CData.m_bFit	= CData.get( CData.D_FIT ) != 0;

				CData.set( CData.D_KEYSTYLE, m_nSys[7] );
				CData.set( CData.D_KEYSIZE, m_nSys[6] );
				CData.set( CData.D_FRAME, m_nSys[9] );
				CData.set( CData.D_SCRDIR, m_nSys[8] );

				m_fTime					= 0;
				m_nStep++;
			}
			break;
		case 3:
			m_fTime						+= fTime;
			if ( m_fTime > MOVE_TIME )
			{
				m_fTime					= MOVE_TIME;
			}
			renderMoveList( gra, m_fTime, false );
			if ( m_fTime >= MOVE_TIME )
			{
				m_fTime					= 0;
				m_nStep					= 0;
				m_nPhase				= ePhase_choice;
			}
			break;
		}


		m_nSe			= se;


		return( -1 );
	}


	/**
	 * Fills `m_nList` with up to eight held item ids from page `page`. It skips the first page * 8
	 * matches, then collects the next eight, scanning ids 0 to 127. Example: page 1 with 11
	 * matches skips eight and fills rows 0 to 2, leaving 3 to 7 at 127.
	 */
	private void setItem( int page, int type, int chr )
	{
		int				cnt = 0;
		int				off = 0;


		for ( int i = 0; i < 8; i++ )
		{
			m_nList[i] = 127;
		}

		// `type` 127 accepts every held item, values above 23 accept any item type above 23, and
		// anything else must match exactly.
		for ( int i = 0; i < 128; i++ )
		{
			if ( type == 127 )
			{
				if ( ( page * 8 ) <= off )
				{
					if ( CData.m_nItem[i] > 0 )
					{
						// Both branches on `chr` store the id the same way, so the result depends
						// only on `page` and `type`.
						if ( chr == 127 )
						{
							m_nList[cnt]				= i;

							cnt++;
							if ( cnt > 7 )
							{
								break;
							}
						}
						else
						{
							m_nList[cnt]				= i;

							cnt++;
							if ( cnt > 7 )
							{
								break;
							}
						}
					}
				}
				else
				{
					if ( CData.m_nItem[i] > 0 )
					{
						off++;
					}
				}
			}
			else
			{
				if ( type > 23 )
				{
					if ( ( ( page * 8 ) <= off ) && ( CItem.type( i ) > 23 ) )
					{
						if ( CData.m_nItem[i] > 0 )
						{
							if ( chr == 127 )
							{
								m_nList[cnt]				= i;

								cnt++;
								if ( cnt > 7 )
								{
									break;
								}
							}
							else
							{
								m_nList[cnt]				= i;

								cnt++;
								if ( cnt > 7 )
								{
									break;
								}
							}
						}
					}
					else
					{
						if ( ( CData.m_nItem[i] > 0 ) && ( CItem.type( i ) > 23 ) )
						{
							off++;
						}
					}
				}
				else
				{
					if ( ( ( page * 8 ) <= off ) && ( CItem.type( i ) == type ) )
					{
						if ( CData.m_nItem[i] > 0 )
						{
							if ( chr == 127 )
							{
								m_nList[cnt]				= i;

								cnt++;
								if ( cnt > 7 )
								{
									break;
								}
							}
							else
							{
								m_nList[cnt]					= i;

								cnt++;
								if ( cnt > 7 )
								{
									break;
								}
							}
						}
					}
					else
					{
						if ( ( CData.m_nItem[i] > 0 ) && ( CItem.type( i ) == type ) )
						{
							off++;
						}
					}
				}
			}
		}
	}


	/**
	 * Copies the member's eight skill slots as they are, including empty ones, so the rows match
	 * `CData.m_nSkill` positions for the swap in `skill_proc`.
	 */
	private void setSkill( int chr )
	{
		for ( int i = 0; i < 8; i++ )
		{
			m_nList[i] = CData.m_nSkill[chr][i];
		}
	}


	/**
	 * Same paging as `setItem`: skip page * 8 quests with a state above 0, then collect the next
	 * eight indices.
	 */
	private void setQuest( int page )
	{
		int				cnt = 0;
		int				off = 0;


		for ( int i = 0; i < 8; i++ )
		{
			m_nList[i] = 127;
		}

		for ( int i = 0; i < CQuest.max(); i++ )
		{
			if ( ( page * 8 ) <= off )
			{
				if ( CData.m_nQuest[i] > 0 )
				{
					m_nList[cnt]				= i;
					cnt++;
					if ( cnt > 7 )
					{
						break;
					}
				}
			}
			else
			{
				if ( CData.m_nQuest[i] > 0 )
				{
					off++;
				}
			}
		}
	}


	/**
	 * Same paging as `setQuest`, applied to sub-quest states.
	 */
	private void setSQ( int page )
	{
		int				cnt = 0;
		int				off = 0;


		for ( int i = 0; i < 8; i++ )
		{
			m_nList[i] = 127;
		}

		for ( int i = 0; i < CQuestSub.max(); i++ )
		{
			if ( ( page * 8 ) <= off )
			{
				if ( CData.m_nSQ[i] > 0 )
				{
					m_nList[cnt]				= i;
					cnt++;
					if ( cnt > 7 )
					{
						break;
					}
				}
			}
			else
			{
				if ( CData.m_nSQ[i] > 0 )
				{
					off++;
				}
			}
		}
	}


	/**
	 * Clears the frame to `COLOR[0]` and draws the top bar and explain bar at their resting
	 * positions; each sub-screen calls it first every frame.
	 */
	private void renderBase( Canvas gra )
	{
		CUtil.m_pPaint.setColor( CConst.COLOR[0] );
		gra.drawRect( 0, 0, 720, 480, CUtil.m_pPaint );

		gra.drawBitmap( m_iMenu, 0, 0, null );
		gra.drawBitmap( m_iExplain, 0, 448, null );
	}


	/**
	 * Draws the status panels and the list bitmap sliding vertically by an eased 408 px.
	 */
	private void renderMoveList( Canvas gra, int sctime, boolean in )
	{
		for ( int i = 0; i < 3; i++ )
		{
			if ( CData.m_nParty[i] != 127 )
			{
				gra.drawBitmap( m_iState[i], s_stpos[i], 40, null );
			}
		}

		int		t;

		t		= CMath.fx_ease( CMath.fx_div( sctime, MOVE_TIME ) );
		// Sliding in moves the list from y -368 to 40, and sliding out from 40 to -368. At -368
		// only its bottom 32 px are inside the screen.
		t		= CMath.fx_mul( t, CMath.i2fx( 408 ) );
		if ( in == true )
		{
			t	= ( CMath.fx2i( t + 2048 ) - 368 );
		}
		else
		{
			t	= 40 - CMath.fx2i( t + 2048 );
		}
		gra.drawBitmap( m_iList, 120, t, null );
		// The top bar is redrawn after the list so it covers that last 32 px strip, and the list
		// seems to pass behind the bar.
		gra.drawBitmap( m_iMenu, 0, 0, null );
	}


	/**
	 * Draws icon 18 beside every filled panel, bobbing sideways in step with its own timer; it
	 * marks party-wide targets.
	 */
	private void updatePartyCursor( Canvas gra, int x, int y, int fTime )
	{
		m_fPartyCurTime		+= fTime;
		if ( m_fPartyCurTime > ( 1 << 12 ) )
		{
			m_fPartyCurTime	-= ( 1 << 12 );
		}
		// One full sine cycle per 1 << 12 time units, scaled by 2 and rounded, so the offset
		// swings between -2 and 2 px.
		int		t			= CMath.fx2i( CMath.fx_mul( CMath.fx_sin( CMath.fx_mul( CMath.fx_div( m_fPartyCurTime, ( 1 << 12 ) ), CMath.FX32_2PI ) ), CMath.i2fx( 2 ) ) + 2048 );

		for ( int i = 0; i < 3; i++ )
		{
			if ( CData.m_nParty[i] != 127 )
			{
				gra.drawBitmap( CData.icon( 18 ), s_stpos[i] + x + t, y, null );
			}
		}
	}


	/**
	 * Moves the party cursor by `n` with wraparound over slots 0 to 2, skipping up to two empty
	 * slots. Example: party {A, empty, C} at slot 0 moving +1 lands on 2.
	 */
	private void setCharCur( int n )
	{
		m_nCur			+= n;
		if ( n < 0 )
		{
			if ( m_nCur < 0 )
			{
				m_nCur	= 2;
			}
			if ( CData.m_nParty[m_nCur] == 127 )
			{
				m_nCur--;
				if ( m_nCur < 0 )
				{
					m_nCur	= 2;
				}
				if ( CData.m_nParty[m_nCur] == 127 )
				{
					m_nCur--;
					if ( m_nCur < 0 )
					{
						m_nCur	= 2;
					}
				}
			}
		}
		else
		{
			if ( m_nCur > 2 )
			{
				m_nCur	= 0;
			}
			if ( CData.m_nParty[m_nCur] == 127 )
			{
				m_nCur++;
				if ( m_nCur > 2 )
				{
					m_nCur	= 0;
				}
				if ( CData.m_nParty[m_nCur] == 127 )
				{
					m_nCur++;
					if ( m_nCur > 2 )
					{
						m_nCur	= 0;
					}
				}
			}
		}
	}


	/**
	 * Renders each menu label twice: the top 32 px row in style 2 for normal, and the bottom row
	 * in style 3 for highlighted. `makeMenu` copies cells from both.
	 */
	private void makeMenuBase()
	{
		int		off;

		CUtil.windowex( m_gMenuBase, 0, 0, 2 );
		CUtil.windowex( m_gMenuBase, 0, 32, 3 );

		off			= 0;
		for ( int i = 0; i < 8; i++ )
		{
			try
			{
				// Centres each label in its 60 px cell by counting 12 px per Shift_JIS byte, e.g.
				// a 4-byte label is 48 px wide and gets offset 6. If the encoding is missing, the
				// previous offset is reused.
				off = ( 60 - CConst.MSG_MENU[i].getBytes( "Shift_JIS" ).length * 12 ) / 2;
			}
			catch ( UnsupportedEncodingException e )
			{
				System.out.println( "[ERR]CMenu.makeMenuBase:" + e );
			}
			CUtil.mes( m_gMenuBase, CConst.MSG_MENU[i], ( 120 + i * 60 + off ), 4, 2, 24, 1 );
			CUtil.mes( m_gMenuBase, CConst.MSG_MENU[i], ( 120 + i * 60 + off ), 36, 3, 24, 1 );
		}
	}


	/**
	 * Copies the plain label row into the bar, then with `flag` overlays the highlighted 60 px
	 * cell of `m_nMenu`, e.g. entry 2 covers x 240 to 300.
	 */
	private void makeMenu( boolean flag )
	{
		CUtil.drawRegion( m_gMenu, m_iMenuBase, 0, 0, 720, 32, 0, 0, 0 );

		if ( flag == true )
		{
			CUtil.drawRegion( m_gMenu, m_iMenuBase, 120 + ( m_nMenu * 60 ), 32, 60, 32, 0, ( 120 + ( m_nMenu * 60 ) ), 0 );
		}
	}


	/**
	 * Redraws panel `n` from `CData`: frame style `c`, then, if the slot is filled, face, name,
	 * level, experience bar, stats and three equipment rows. With `eq` of 0 or above, that
	 * equipment row is highlighted and the others are dimmed.
	 */
	private void makeState( int n, int c, int eq )
	{
		int		chr		= CData.m_nParty[n];


		// Clearing first matters because panels are redrawn in place and would otherwise keep old
		// text.
		m_gState[n].drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gState[n], 0, 0, 156, 400, c );


		if ( chr != 127 )
		{
			int		fc = 3;


			m_gState[n].drawBitmap( CData.face( chr ), 30, 8, null );


			CUtil.mes( m_gState[n], CData.m_szName[chr], 78, 112, fc, 24, 4 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[0], 8, 150, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nLv[chr], 48, 144 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[1], 64, 150, fc, 16, 1 );
			CUtil.mes( m_gState[n], "" + CData.m_nExp[chr], 148, 150, fc, 16, 2 );
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gState[n].drawRect( 90, 152, 126, 168, CUtil.m_pPaint );
			CUtil.m_pPaint.setColor( CConst.COLOR[1] );
			// The bar is 36 px wide and treats experience as a percentage, e.g. 75 fills 27 px.
			int		i = ( ( CData.m_nExp[chr] * 36 ) / 100 );
			m_gState[n].drawRect( 90, 152, 90 + i, 168, CUtil.m_pPaint );


			CUtil.mes( m_gState[n], CConst.MSG_STATE[2], 8, 182, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nHp[chr], 68, 176 );
			m_gState[n].drawBitmap( CData.icon( 19 ), 84, 176, null );
			CUtil.num( m_gState[n], CData.m_nMHp[chr], 132, 176 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[3], 8, 214, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nMp[chr], 68, 208 );
			m_gState[n].drawBitmap( CData.icon( 19 ), 84, 208, null );
			CUtil.num( m_gState[n], CData.m_nMMp[chr], 132, 208 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[4], 8, 246, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nAp[chr], 60, 240 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[5], 80, 246, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nDp[chr], 132, 240 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[6], 8, 278, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nSp[chr], 60, 272 );
			CUtil.mes( m_gState[n], CConst.MSG_STATE[7], 80, 278, fc, 16, 1 );
			CUtil.num( m_gState[n], CData.m_nLp[chr], 132, 272 );

			if ( eq >= 0 )
			{
				CUtil.m_pPaint.setColor( CConst.COLOR[8] );
				m_gState[n].drawRect( 0, 304 + ( eq * 32 ), 156, 304 + ( eq * 32 ) + 24, CUtil.m_pPaint );
			}

			for ( i = 0; i < 3; i++ )
			{
				int		j			= CData.m_nEquip[chr][i];

				if ( j != 127 )
				{
					// Once any row is highlighted, the other names use the dim style 2 and only
					// the highlighted row stays at 3.
					if ( eq >= 0 )
					{
						fc = 2;
					}
					if ( ( eq >= 0 ) && ( i == eq ) )
					{
						fc = 3;
					}
					m_gState[n].drawBitmap( CItem.icon( j ), 0, ( 304 + i * 32 ), null );
					CUtil.mes( m_gState[n], CItem.name( j ), 26, ( 307 + i * 32 ), fc, 16, 1 );
				}
			}
		}
	}


	/**
	 * Repaints every filled panel in style `c` with no equipment row highlighted.
	 */
	private void setStateAll( int c )
	{
		for ( int i = 0; i < 3; i++ )
		{
			if ( CData.m_nParty[i] != 127 )
			{
				makeState( i, c, -1 );
			}
		}
	}


	/**
	 * Redraws the list bitmap: highlighted row, its explanation in the lower box, a fixed "page /
	 * 8" indicator and up to eight rows of icon, name and held count. With `eq`, it also shows the
	 * stat before and after equipping the row under the cursor.
	 */
	private void makeItemList( int cur, boolean eq )
	{
		int		n;


		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		if ( cur >= 0 )
		{
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + cur * 32, 720, 6 + cur * 32 + 32, CUtil.m_pPaint );

			n = m_nList[cur];
			if ( n != 127 )
			{
				CUtil.mes( m_gList, CItem.explain( n ), 24, 316, 3, 24, 1 );
			}
		}

		m_gList.drawBitmap( CData.icon( 16 ), 184, 268, null );
		CUtil.num( m_gList, m_nPage + 1, 216, 268 );
		m_gList.drawBitmap( CData.icon( 19 ), 232, 268, null );
		CUtil.num( m_gList, 8, 260, 268 );
		m_gList.drawBitmap( CData.icon( 17 ), 280, 268, null );


		for ( int i = 0; i < 8; i++ )
		{
			n = m_nList[i];
			if ( n != 127 )
			{
				m_gList.drawBitmap( CItem.icon( n ), 84, 8 + i * 32, null );
				CUtil.mes( m_gList, CItem.name( n ), 108, 8 + i * 32, ( i == cur ) ? 3 : 2, 24, 1 );
				CUtil.mes( m_gList, CConst.MSG[4], 348, 8 + i * 32, ( i == cur ) ? 3 : 2, 24, 1 );
				CUtil.mes( m_gList, "" + CData.m_nItem[n], 392, 8 + i * 32, ( i == cur ) ? 3 : 2, 24, 2 );
			}
		}


		if ( eq == true )
		{
			int		t1 = 0;
			int		t2;
			int		t3 = 0;
			int		t4 = 0;
			// The item in the slot being changed, compared against candidate `n`.
			int		equip = CData.m_nEquip[m_nUser][m_nChoice];

			n = m_nList[cur];
			if ( n != 127 )
			{
				switch( m_nChoice )
				{
				// For slots 0 and 1, t3 is the base stat plus any matching bonus from the slot-2
				// item plus the current item, and t4 uses the candidate instead. Example: base AP
				// 10, slot-2 AP bonus 3, current 5, candidate 8 gives 18 and 21.
				case 0:
					if ( CItem.type( CData.m_nEquip[m_nUser][2] ) == CItem.eType_ap )
					{
						t1	= CItem.pow( CData.m_nEquip[m_nUser][2] );
					}
					t2		= CData.m_nUeAp[m_nUser] + t1;
					t3		= t2 + CItem.pow( equip );
					t4		= t2 + CItem.pow( n );
					CUtil.mes( m_gList, CData.m_szState[0], 32, 344, 3, 24, 1 );
					break;
				case 1:
					if ( CItem.type( CData.m_nEquip[m_nUser][2] ) == CItem.eType_dp )
					{
						t1	= CItem.pow( CData.m_nEquip[m_nUser][2] );
					}
					t2		= CData.m_nUeDp[m_nUser] + t1;
					t3		= t2 + CItem.pow( equip );
					t4		= t2 + CItem.pow( n );
					CUtil.mes( m_gList, CData.m_szState[1], 32, 344, 3, 24, 1 );
					break;
				// For slot 2, the candidate's type picks the stat. The current item's bonus counts
				// only if it has that same type, and AP and DP also add the slot 0 or 1 item.
				// Picking the current item shows no change.
				case 2:
					switch( CItem.type( n ) )
					{
					case CItem.eType_ap:
						if ( CItem.type( equip ) == CItem.eType_ap )
						{
							t1	= CItem.pow( equip );
						}
						t2		= CData.m_nUeAp[m_nUser];
						t3		= t2 + t1 + CItem.pow( CData.m_nEquip[m_nUser][0] );
						if ( n == equip )
						{
							t4	= t3;
						}
						else
						{
							t4	= t2 + CItem.pow( n ) + CItem.pow( CData.m_nEquip[m_nUser][0] );
						}
						break;
					case CItem.eType_dp:
						if ( CItem.type( equip ) == CItem.eType_dp )
						{
							t1	= CItem.pow( equip );
						}
						t2		= CData.m_nUeDp[m_nUser];
						t3		= t2 + t1 + CItem.pow( CData.m_nEquip[m_nUser][1] );
						if ( n == equip )
						{
							t4	= t3;
						}
						else
						{
							t4	= t2 + CItem.pow( n ) + CItem.pow( CData.m_nEquip[m_nUser][1] );
						}
						break;
					case CItem.eType_sp:
						if ( CItem.type( equip ) == CItem.eType_sp )
						{
							t1	= CItem.pow( equip );
						}
						t2		= CData.m_nUeSp[m_nUser];
						t3		= t2 + t1;
						if ( n == equip )
						{
							t4	= t3;
						}
						else
						{
							t4	= t2 + CItem.pow( n );
						}
						break;
					case CItem.eType_lp:
						if ( CItem.type( equip ) == CItem.eType_lp )
						{
							t1	= CItem.pow( equip );
						}
						t2		= CData.m_nUeLp[m_nUser];
						t3		= t2 + t1;
						if ( n == equip )
						{
							t4	= t3;
						}
						else
						{
							t4	= t2 + CItem.pow( n );
						}
						break;
					}
					if ( CItem.type( n ) < 28 )
					{
						// Types 24 to 27 map to label entries 0 to 3 by subtracting 24.
						CUtil.mes( m_gList, CData.m_szState[CItem.type( n ) - 24], 32, 344, 3, 24, 1 );
					}
					break;
				default:
					break;
				}

				// The comparison is shown only for types below 28; for other types t3 and t4 are
				// never drawn.
				if ( CItem.type( n ) < 28 )
				{
					CUtil.mes( m_gList, "" + t3, 64, 372, 3, 24, 2 );
					m_gList.drawBitmap( CData.icon( 17 ), 72, 372, null );
					CUtil.mes( m_gList, "" + t4, 132, 372, 3, 24, 2 );
				}
			}
		}
	}


	/**
	 * Like the item list, but with no page indicator, and each row shows the skill's MP cost in
	 * place of a count.
	 */
	private void makeSkillList( int cur )
	{
		int		n;


		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		if ( cur >= 0 )
		{
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + cur * 32, 720, 6 + cur * 32 + 32, CUtil.m_pPaint );

			n = m_nList[cur];
			if ( n != 127 )
			{
				CUtil.mes( m_gList, CSkill.explain( n ), 24, 316, 3, 24, 1 );
			}
		}

		for ( int i = 0; i < 8; i++ )
		{
			n = m_nList[i];
			if ( n != 127 )
			{
				int		t;
				if ( cur == i )
				{
					t = 3;
				}
				else
				{
					t = 2;
				}
				m_gList.drawBitmap( CSkill.icon( n ), 84, 8 + i * 32, null );
				CUtil.mes( m_gList, CSkill.name( n ), 108, 8 + i * 32, t, 24, 1 );
				CUtil.mes( m_gList, "" + CSkill.mp( n ), 392, 8 + i * 32, t, 24, 2 );
			}
		}
	}


	/**
	 * Draws up to eight quests by number. State 1 shows a placeholder title, states 2 and 3 show
	 * the name, and state 3 also shows icon 21. The explanation appears only for states above 1.
	 */
	private void makeQuestList( int cur )
	{
		int		n;
		int		c;


		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		if ( cur >= 0 )
		{
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + cur * 32, 720, 6 + cur * 32 + 32, CUtil.m_pPaint );

			n = m_nList[cur];
			if ( ( n != 127 ) && ( CData.m_nQuest[n] > 1 ) )
			{
				CUtil.letter( m_gList, CQuest.explain( m_nList[cur] ), 24, 312, 3, 24 );
			}
		}

		for ( int i = 0; i < 8; i++ )
		{
			n = m_nList[i];
			if ( n != 127 )
			{
				if ( i == cur )
				{
					c = 3;
				}
				else
				{
					c = 2;
				}
				// Numbers are shown from 1 with a leading zero below 10, e.g. index 4 prints "05"
				// and index 9 prints "10".
				if ( n < 9 )
				{
					CUtil.mes( m_gList, "0" + ( n + 1 ), 48, 8 + i * 32, c, 24, 1 );
				}
				else
				{
					CUtil.mes( m_gList, "" + ( n + 1 ), 48, 8 + i * 32, c, 24, 1 );
				}
				switch( CData.m_nQuest[n] )
				{
				case 1:
					CUtil.mes( m_gList, CConst.MSG_QUEST[0], 96, 8 + i * 32, c, 24, 1 );
					break;
				case 2:
				case 3:
					CUtil.mes( m_gList, CQuest.name( n ), 96, 8 + i * 32, c, 24, 1 );
					if ( CData.m_nQuest[n] == 3 )
					{
						m_gList.drawBitmap( CData.icon( 21 ), 408, 8 + i * 32, null );
					}
					break;
				}
			}
		}

		m_gList.drawBitmap( CData.icon( 16 ), 184, 268, null );
		CUtil.num( m_gList, m_nPage + 1, 216, 268 );
		m_gList.drawBitmap( CData.icon( 19 ), 232, 268, null );
		// The total page count is `CQuest.max() / 8`, so a partial last page is never counted.
		CUtil.num( m_gList, ( CQuest.max() / 8 ), 248, 268 );
		m_gList.drawBitmap( CData.icon( 17 ), 280, 268, null );
	}


	/**
	 * Same layout as the quest list, but with no icon for state 3 and with the explanation drawn 4
	 * px lower.
	 */
	private void makeSQList( int cur )
	{
		int		n;
		int		c;


		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 304, 720, 96, 8 );
		if ( cur >= 0 )
		{
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + cur * 32, 720, 6 + cur * 32 + 32, CUtil.m_pPaint );

			n = m_nList[cur];
			if ( ( n != 127 ) && ( CData.m_nSQ[n] > 1 ) )
			{
				CUtil.letter( m_gList, CQuestSub.explain( m_nList[cur] ), 24, 316, 3, 24 );
			}
		}

		for ( int i = 0; i < 8; i++ )
		{
			n = m_nList[i];
			if ( n != 127 )
			{
				if ( i == cur )
				{
					c = 3;
				}
				else
				{
					c = 2;
				}
				if ( n < 9 )
				{
					CUtil.mes( m_gList, "0" + ( n + 1 ), 48, 8 + i * 32, c, 24, 1 );
				}
				else
				{
					CUtil.mes( m_gList, "" + ( n + 1 ), 48, 8 + i * 32, c, 24, 1 );
				}
				switch( CData.m_nSQ[n] )
				{
				case 1:
					CUtil.mes( m_gList, CConst.MSG_QUEST[0], 96, 8 + i * 32, c, 24, 1 );
					break;
				case 2:
				case 3:
					CUtil.mes( m_gList, CQuestSub.name( n ), 96, 8 + i * 32, c, 24, 1 );
					break;
				}
			}
		}

		m_gList.drawBitmap( CData.icon( 16 ), 184, 268, null );
		CUtil.num( m_gList, m_nPage + 1, 216, 268 );
		m_gList.drawBitmap( CData.icon( 19 ), 232, 268, null );
		CUtil.num( m_gList, ( CQuestSub.max() / 8 ), 248, 268 );
		m_gList.drawBitmap( CData.icon( 17 ), 280, 268, null );
	}


	/**
	 * Draws the 6 by 4 thumbnail grid, framing the cursor cell in style 8. A thumbnail appears
	 * only for pictures whose sub-quest entry 40 + i is above 1.
	 */
	private void makePicList( int cur )
	{
		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );

		for ( int i = 0; i < 24; i++ )
		{
			if ( i == cur )
			{
				CUtil.window( m_gList, ( ( i % 6 ) * 80 ), ( ( i / 6 ) * 100 + 10 ), 80, 80, 8 );
			}
			if ( CData.m_nSQ[40 + i] > 1 )
			{
				m_gList.drawBitmap( CData.thumb( i ), ( ( i % 6 ) * 80 + 4 ), ( ( i / 6 ) * 100 + 26 ), null );
			}
		}
	}


	/**
	 * Draws the eight setting rows with the current row highlighted. Volume is a row of repeated
	 * glyphs, other values a marker at a fixed pitch, and the help line is `MSG_SYSTEM` entry 21 +
	 * cur.
	 */
	private void makeSystemList( int cur )
	{
		int		c;


		m_gList.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gList, 0, 0, 720, 400, 6 );
		CUtil.window( m_gList, 0, 368, 720, 44, 8 );
		{
			CUtil.m_pPaint.setColor( CConst.COLOR[8] );
			m_gList.drawRect( 0, 6 + cur * 36, 720, 6 + cur * 36 + 32, CUtil.m_pPaint );

			c = ( cur == 0 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[0], 24, 8, c, 24, 1 );
			// One glyph per volume step, so step 5 draws five glyphs 24 px apart.
			for ( int i = 0; i < m_nSys[0]; i++ )
			{
				CUtil.mes( m_gList, CConst.MSG_SYSTEM[1], 236 + i * 24, 8, c, 24, 1 );
			}

			c = ( cur == 1 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[2], 24, 44, c, 24, 1 );
			if ( m_nSys[1] == 0 )
			{
				CUtil.mes( m_gList, CConst.MSG_SYSTEM[3], 220, 44, c, 24, 1 );
			}
			else
			{
				CUtil.mes( m_gList, CConst.MSG_SYSTEM[4], 220, 44, c, 24, 1 );
			}

			c = ( cur == 2 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[5], 24, 80, c, 24, 1 );
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[6], 220, 80, c, 24, 1 );
			// Three-choice rows put the marker 72 px apart per value.
			m_gList.drawBitmap( CData.icon( 18 ), 196 + ( m_nSys[2] * 72 ), 80, null );

			c = ( cur == 3 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[7], 24, 116, c, 24, 1 );
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[8], 220, 116, c, 24, 1 );
			m_gList.drawBitmap( CData.icon( 18 ), 196 + ( m_nSys[3] * 72 ), 116, null );

			c = ( cur == 4 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[9], 24, 152, c, 24, 1 );
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[10], 220, 152, c, 24, 1 );
			m_gList.drawBitmap( CData.icon( 18 ), 196 + ( m_nSys[4] * 72 ), 152, null );

			c = ( cur == 5 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[11], 24, 188, c, 24, 1 );
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[12], 220, 188, c, 24, 1 );
			// The fit toggle has two positions, so its marker jumps 144 px; key size and key style
			// use 48 px steps.
			m_gList.drawBitmap( CData.icon( 18 ), 196 + ( m_nSys[5] * 72 * 2 ), 188, null );

			c = ( cur == 6 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[13], 24, 224, c, 24, 1 );
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[14], 220, 224, c, 24, 1 );
			m_gList.drawBitmap( CData.icon( 18 ), 196 + ( m_nSys[6] * 48 ), 224, null );

			c = ( cur == 7 ) ? 3 : 2;
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[15], 24, 260, c, 24, 1 );
			CUtil.mes( m_gList, CConst.MSG_SYSTEM[16], 220, 260, c, 24, 1 );
			m_gList.drawBitmap( CData.icon( 18 ), 196 + ( m_nSys[7] * 48 ), 260, null );

			CUtil.mes( m_gList, CConst.MSG_SYSTEM[cur + 21], 24, 370, 3, 24, 1 );
		}
	}


	/**
	 * An empty string draws the gold readout; any other text replaces it.
	 */
	private void makeExplain( String str )
	{
		m_gExplain.drawColor( 0, PorterDuff.Mode.CLEAR );
		CUtil.windowex( m_gExplain, 0, 0, 3 );
		if ( str == "" )
		{
			CUtil.mes( m_gExplain, CConst.MSG[2], 552, 4, 3, 24, 1 );
			CUtil.mes( m_gExplain, "" + CData.m_nGold, 540, 4, 3, 24, 2 );
		}
		else
		{
			CUtil.mes( m_gExplain, str, 128, 4, 3, 24, 1 );
		}
	}


	/**
	 * 0 requests portrait and copies the window's x and y sizes as they are; any other value
	 * requests landscape and swaps the two.
	 */
	public void setScreenDir( int n )
	{
		if ( n == 0 )
		{
			Rps05.m_pActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

			Rps05SurfaceView.SYS_SX = Rps05.getSX( Rps05.m_pWindow );
			Rps05SurfaceView.SYS_SY = Rps05.getSY( Rps05.m_pWindow );
		}
		else
		{
			Rps05.m_pActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

			Rps05SurfaceView.SYS_SX = Rps05.getSY( Rps05.m_pWindow );
			Rps05SurfaceView.SYS_SY = Rps05.getSX( Rps05.m_pWindow );
		}
	}


	/**
	 * The caller reads this after `update()` to know which music to start; -1 means none.
	 */
	public int bgm()
	{
		return( m_nBgm );
	}


	/**
	 * The sound effect chosen by the last `update()`, or -1 for none.
	 */
	public int se()
	{
		return( m_nSe );
	}


}
