/*
 * Draws a card table through SuperTractorRenderer and drives a game whose state lives in the
 * MainUI.instance singleton. Touches go to the renderer on down and up, and to hitTestCard on
 * move, which records card indices in touchedCards. Timed work is posted on handlers: dealRunnable
 * deals one card per tick, stepRunnable calls advanceState, and timeoutRunnable forces state 17.
 * advanceState switches on MainUI's state number and often posts the next step itself, so the game
 * advances as a chain of delayed calls. playCards checks the selection with PeopleCanChu and
 * either shows an error or plays and ends the round.
 */
package com.lemon.play.supertractor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PanelView extends View {
	/**
	 * Supplies the row geometry that hitTestCard reads, plus the tip and selection state that
	 * playCards consumes.
	 */
	SuperTractorRenderer renderer=new SuperTractorRenderer();

	/**
	 * Refreshed from GetChuPaiIndex before each play; advanceState plays sound 3 only when it is
	 * above zero.
	 */
	int chuPaiIndex = 0;
	public AlertDialog mustPlayDialog;
	public AlertDialog invalidPairDialog;
	public AlertDialog countMismatchDialog;
	/**
	 * Set when a round finishes and cleared at the start of every advanceState. While it is true,
	 * touches open the continue prompt instead of reaching the cards.
	 */
	boolean gameEnded=false;
	/**
	 * The message content is ignored: any message shows the no-banker dialog unless MainUI is
	 * finishing. It is sent when state 12 is reached and nothing has been lit.
	 */
	private Handler stateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!MainUI.instance.isFinishing()) {
				MainUI.instance.showNoBankerDialog();
			}

		}
	};

	/**
	 * Counts dealt cards so sound 2 and a redraw happen on every fourth card. For example, ticks
	 * 0, 4 and 8 play the sound and ticks 1 to 3 do not.
	 */
	int tickCount = 0;
	Handler dealHandler = new Handler();
	/**
	 * Reschedules itself every 100 ms while PutOneCard returns true. Once it returns false, state
	 * becomes 12 on either HasLighted branch, and advanceState runs 3 s later to choose the next
	 * step.
	 */
	Runnable dealRunnable = new Runnable() {
		public void run() {
			MainUI ui = MainUI.instance;
			boolean dealt = ui.PutOneCard();
			boolean finished = false;
			if (dealt) {
				if (tickCount % 4 == 0) {
					ui.gameState.playSound(2);
					invalidate();
				}

				tickCount++;
			} else {
				if (ui.HasLighted()) {
					ui.SetState(12);
				} else {
					ui.SetState(12);
				}

				invalidate();
				postStep(3000);
				finished = true;
			}

			if (!finished) {
				dealHandler.postDelayed(this, 100L);
			}

		}
	};
	Handler delayHandler = new Handler();
	/**
	 * Shared by every postStep call. Handler.postDelayed queues another run rather than replacing
	 * a pending one, so two close postStep calls advance the state twice.
	 */
	Runnable stepRunnable = new Runnable() {
		public void run() {
			advanceState();
		}
	};
	Handler timeoutHandler = new Handler();
	/**
	 * Scheduled 3000 ms out by scheduleTimeout; it jumps straight to state 17 and redraws.
	 */
	Runnable timeoutRunnable = new Runnable() {
		public void run() {
			MainUI.instance.SetState(17);
			invalidate();
		}
	};
	public int pendingCount = 0;
	/**
	 * Holds indices touched during selection; second-row cards are stored as their row index plus
	 * primaryRowCount. addSelection keeps each index once.
	 */
	public Set<Integer> touchedCards = new HashSet<>();
	public int selectedIndex = -1;
	public AlertDialog exitDialog;
	public AlertDialog noSelectionDialog;
	public AlertDialog tooManySuitsDialog;

	/**
	 * Every dialog uses MainUI.instance as its context, so MainUI must have set instance before
	 * this view is inflated. Dialogs are only built here, not shown. The exit dialog's continue
	 * button schedules the next step after 300 ms, and every other button only plays sound 1.
	 */
	public PanelView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.exitDialog = new AlertDialog.Builder(MainUI.instance).setTitle("友情提示").setMessage("游戏已经结束，是否继续？").setCancelable(false).setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainUI.instance.gameState.playSound(1);
			}
		}).setNeutralButton("继续", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				postStep(300);
			}
		}).create();
		this.noSelectionDialog = new AlertDialog.Builder(MainUI.instance).setTitle("友情提示").setMessage("没有选择到扑克哦！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainUI.instance.gameState.playSound(1);
			}
		}).create();
		this.tooManySuitsDialog = new AlertDialog.Builder(MainUI.instance).setTitle("友情提示").setMessage("当前不能出太多花色，你太着急了！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainUI.instance.gameState.playSound(1);
			}
		}).create();
		this.mustPlayDialog = new AlertDialog.Builder(MainUI.instance).setTitle("友情提示").setMessage("有当前花色，必须出的！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainUI.instance.gameState.playSound(1);
			}
		}).create();
		this.invalidPairDialog = new AlertDialog.Builder(MainUI.instance).setTitle("友情提示").setMessage("有连对或对但没有出，不符合规则！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainUI.instance.gameState.playSound(1);
			}
		}).create();
		this.countMismatchDialog = new AlertDialog.Builder(MainUI.instance).setTitle("友情提示").setMessage("出牌数量不对啊！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainUI.instance.gameState.playSound(1);
			}
		}).create();
	}

	/**
	 * A linear scan that adds the card only if it is absent. It returns true for a new index and
	 * false for a repeat, so the caller sounds once per card. Example: with {3, 5}, adding 5
	 * returns false.
	 */
	public boolean addSelection(int card) {
		Iterator<Integer> it = this.touchedCards.iterator();

		int value;
		do {
			if (!it.hasNext()) {
				this.touchedCards.add(card);
				return true;
			}

			value = it.next();
		} while (card != value);

		return false;
	}

	/**
	 * Adds the card to the renderer's tips only if it is not already there, which keeps tipIndices
	 * free of duplicates.
	 */
	public void markSelected(int card) {
		for (int i = 0; i < this.renderer.tipIndices.size(); ++i) {
			if (this.renderer.tipIndices.get(i) == card) {
				return;
			}
		}

		this.renderer.tipIndices.add(card);
	}

	// The second row holds the cards that follow the first row's cards in index order.
	public boolean hitTestCard(float pX, float pY) {
		// The second row is tested first, so where the rows overlap, a touch selects from the
		// second row.
		int cardCount = renderer.secondaryRowCount;
		int cardSpacing = renderer.secondaryRowSpacing;
		int cardWidth = renderer.cardWidth;
		int cardHeight = renderer.cardHeight;
		int offsetX = renderer.secondaryRowX;
		// The right edge is the last card's left edge plus a full card width, because only the
		// last card is fully exposed.
		if (pX >= offsetX && pX <= (cardCount - 1) * cardSpacing + cardWidth + offsetX) {
			int offsetY = renderer.secondaryRowY;
			if (pY <= offsetY + cardHeight && pY >= offsetY) {
				// Returns false immediately without testing the first row, which also avoids
				// dividing by zero.
				if (cardSpacing == 0) {
					return false;
				}

				// The index is the x offset divided by spacing, clamped to the last card. Example:
				// offsetX 20, spacing 30, width 70 and 5 cards accept x up to 210, and x 200 gives
				// 180 / 30 = 6, which is clamped to 4.
				int index = ((int) pX - offsetX) / cardSpacing;
				if (index > cardCount - 1) {
					index = cardCount - 1;
				}

				// Second-row positions are offset by primaryRowCount, so their indices follow the
				// first row's cards.
				if (this.addSelection(index + renderer.primaryRowCount)) {
					MainUI.instance.gameState.playSound(3);
				}
				// Returns true for any hit, even a repeat, so the caller redraws either way.
				return true;
			}
		}

		cardCount = renderer.primaryRowCount;
		cardSpacing = renderer.primaryRowSpacing;
		offsetX = renderer.primaryRowX;
		if (pX >= offsetX && pX <= (cardCount - 1) * cardSpacing + cardWidth + offsetX) {
			int offsetY = renderer.primaryRowY;
			if (pY <= cardHeight + offsetY && pY >= offsetY) {
				if (cardSpacing == 0) {
					return false;
				}

				int index = ((int) pX - offsetX) / cardSpacing;
				if (index > cardCount - 1) {
					index = cardCount - 1;
				}

				if (this.addSelection(index)) {
					MainUI.instance.gameState.playSound(3);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * In state 16 exactly 8 cards must be selected before they are handed to PeopleKou; any other
	 * count shows an error and keeps the selection. In other states the selection goes through
	 * PeopleCanChu. The tips are cleared afterwards for every result code, including the error
	 * codes.
	 */
	void playCards() {
		if (16 == MainUI.instance.GetState()) {
			this.renderer.updateTipFlags();
			int count = renderer.selCount;
			if (count != 8) {
				MainUI.instance.showErrorDialog("留底数量不对！");
				return;
			}

			MainUI.instance.SetSelPokers(renderer.selPokers, count);
			MainUI.instance.gameState.playSound(3);
			MainUI.instance.PeopleKou();
			this.renderer.clearTips();
			this.invalidate();
			this.advanceState();
		} else {
			MainUI ui;
			this.renderer.updateTipFlags();
			// If nothing is selected, hints are on and GetTiShi succeeds, the suggested cards
			// become tips and nothing is played; the next tap then plays them.
			if (this.renderer.tipIndices.size() == 0) {
				ui = MainUI.instance;
				if (ui.gameState.showHint && ui.GetTiShi(ui.GetChuPaiIndex())) {
					MainUI.instance.gameState.playSound(3);
					this.renderer.collectTips();
					MainUI.instance.panelView.invalidate();
					return;
				}
			}

			ui = MainUI.instance;
			ui.SetSelPokers(renderer.selPokers, renderer.selCount);
			this.chuPaiIndex = MainUI.instance.GetChuPaiIndex();
			int canChu = MainUI.instance.PeopleCanChu(this.chuPaiIndex);
			switch (canChu) {
				// Codes -5 to -1 each play sound 4 and show their matching error.
				case -5:
					MainUI.instance.gameState.playSound(4);
					MainUI.instance.showErrorDialog("出牌数量不对啊！");
					break;
				case -4:
					MainUI.instance.gameState.playSound(4);
					MainUI.instance.showErrorDialog("有连对或对但没有出，不符合规则！");
					break;
				case -3:
					MainUI.instance.gameState.playSound(4);
					MainUI.instance.showErrorDialog("有当前花色，必须出的！");
					break;
				case -2:
					MainUI.instance.gameState.playSound(4);
					MainUI.instance.showErrorDialog("当前不能出太多花色，你太着急了！");
					break;
				case -1:
					MainUI.instance.gameState.playSound(4);
					MainUI.instance.showErrorDialog("没有选择到扑克哦！");
					break;
				// ChuPai2 returning true means the round is over: the score is settled, touches
				// are locked by gameEnded, and a score of 0 or below gets the losing message.
				// Otherwise the next step runs after 1 s.
				case 0:
					MainUI.instance.gameState.playSound(3);
					boolean chuPai2 = MainUI.instance.ChuPai2(this.chuPaiIndex);
					MainUI.instance.SetIsWaiting(false);
					if (chuPai2) {
						int score = MainUI.instance.GetCurScore();
						MainUI mainUI = MainUI.instance;
						mainUI.settleScore();
						gameEnded = true;
						mainUI.gameRestarted = false;
						MainUI.gameStarted = false;
						this.renderer.clearTips();
						String msg;
						if (score <= 0) {
							msg = "好马也有失蹄的时候，这局输了！";
						} else {
							msg = "恭喜，在您聪明睿智的大脑指挥下，您取得了胜利!";
						}
						MainUI.instance.showTipDialog(msg, "继续", "退出");
					} else {
						this.postStep(1000);
					}
					break;
				// The play still goes through after the error. The next step comes after 2.5 s
				// when ChuPai2 returns true, giving the error time to be read, and after 1 s
				// otherwise; no end-of-round handling happens on this path.
				case 1:
					MainUI.instance.gameState.playSound(4);
					MainUI.instance.showErrorDialog("甩牌被当了，只能出小的！");
					boolean played = MainUI.instance.ChuPai2(this.chuPaiIndex);
					MainUI.instance.SetIsWaiting(false);
					if (played) {
						this.postStep(2500);
					} else {
						this.postStep(1000);
					}
			}

			this.renderer.clearTips();
			this.invalidate();
		}
	}

	/**
	 * States 10 and 19 both shuffle and start dealing, but only 10 also resets the game state and
	 * calls InitData. States without a case, such as 16, do nothing and wait for playCards.
	 */
	void advanceState() {
		gameEnded=false;
		int state = MainUI.instance.GetState();
		MainUI ui;
		switch (state) {
			case 10:
				ui = MainUI.instance;
				ui.gameState.reset(0);
				ui.InitData();
				ui.Clear();
				ui.RandCard();
				// Dealing only starts when the first card was placed.
				if (ui.PutFirstOneCard()) {
					startDealing();
				}

				invalidate();
				break;
			case 12:
				// With nothing lit, the dialog is shown through stateHandler rather than directly;
				// otherwise state 13 follows after 100 ms.
				if (!MainUI.instance.HasLighted()) {
					stateHandler.sendEmptyMessage(0);
				} else {
					MainUI.instance.SetState(13);
					MainUI.instance.gameState.playSound(2);
					postStep(100);
				}
				break;
			case 13:
				this.renderer.clearTips();
				MainUI.instance.DaDi();
				invalidate();
				postStep(1000);
				break;
			case 15:
				MainUI.instance.Kou();
				invalidate();
				postStep(1000);
				break;
			case 17:
				// While waiting for the player, a repeated step does nothing. After a non-final
				// move, waiting is set so the next step waits for playCards, which clears it.
				if (!MainUI.instance.IsWaiting()) {
					boolean finished = MainUI.instance.ChuPai();
					if (finished) {
						this.chuPaiIndex = MainUI.instance.GetChuPaiIndex();
						this.renderer.clearTips();
						int score = MainUI.instance.GetCurScore();
						ui = MainUI.instance;
						String msg;
						if (score <= 0) {
							msg = "好马也有失蹄的时候，这局输了！";
						} else {
							msg = "恭喜，在您聪明睿智的大脑指挥下，您取得了胜利!";
						}
						ui.settleScore();
						gameEnded = true;
						ui.gameRestarted = false;
						MainUI.gameStarted = false;
						this.renderer.clearTips();
						MainUI.instance.showTipDialog(msg, "继续", "退出");
					} else {
						this.chuPaiIndex = MainUI.instance.GetChuPaiIndex();
						MainUI.instance.SetIsWaiting(true);
					}

					if (this.chuPaiIndex > 0) {
						MainUI.instance.gameState.playSound(3);
					}

					this.invalidate();
				}
				break;
			case 19:
				ui = MainUI.instance;
				ui.Clear();
				ui.RandCard();
				if (ui.PutFirstOneCard()) {
					startDealing();
				}

				invalidate();
		}

	}

	/**
	 * Only states 16 and 17 accept drag selection, and the view redraws only when a card row was
	 * hit.
	 */
	public void handleDrag(float x, float y) {
		int state = MainUI.instance.GetState();
		if (state != 16) {
			if (state == 17 && this.hitTestCard(x, y)) {
				this.invalidate();
			}
		} else if (this.hitTestCard(x, y)) {
			this.invalidate();
		}

	}

	/**
	 * Called when the start area is tapped: a new game (state 10) begins with the next step.
	 */
	public void onGameStart() {
		MainUI.instance.SetState(10);
		postStep(0);
	}

	public void startDealing() {
		this.dealHandler.postDelayed(this.dealRunnable, 100L);
	}

	public void postStep(int delay) {
		this.delayHandler.postDelayed(this.stepRunnable, delay);
	}

	public void scheduleTimeout() {
		this.timeoutHandler.postDelayed(this.timeoutRunnable, 3000L);
	}

	/**
	 * Returns true when every touched card is already a tip, which includes an empty set, and
	 * false as soon as one touched card is not a tip.
	 */
	public boolean isToggleMode() {
		Iterator<Integer> it = this.touchedCards.iterator();

		int card;
		do {
			if (!it.hasNext()) {
				return true;
			}

			card = it.next();
		} while (this.renderer.isTip(card));

		return false;
	}

	/**
	 * The renderer draws first, so anything super.onDraw paints ends up on top.
	 */
	protected void onDraw(Canvas canvas) {
		renderer.drawAll(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Returning true for every event keeps the move and up events coming after a down. After a
	 * round ends, every event reopens the confirm dialog until gameRestarted is set.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (gameEnded) {
			System.out.println("onTouchEvent=");
			MainUI m = MainUI.instance;
			if (!m.gameRestarted) {
				m.showConfirmDialog("游戏已经结束，是否继续？", "继续", "退出");
			}
		} else {
			float x = event.getX();
			float y = event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				renderer.handleTouch(x, y);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (renderer.handleTap(x, y)) {
					invalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				handleDrag(x, y);
			}

		}
		return true;
	}
}
