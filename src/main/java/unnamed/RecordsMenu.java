/*
 * Shows a world-records screen: a left column lists the cars from the screen manager's layers,
 * limited to one brand when a filter is set, and a right column lists the stored records for the
 * selected car's tier. A preview shows an owned car tuning whose power tier matches the selected
 * record's level. Selection flows one way: the car row feeds buildTrackList, which rebuilds the
 * record rows and resets the record selection, and the record selection feeds refreshRecords,
 * which collects matching tunings and draws the preview. Touch and key handlers only set
 * selections or scroll flags; onTick applies held scroll flags at most once per 250 ms and lays
 * the rows out again. A thread started in onShow loads the records and hands its result string to
 * onTick through a volatile field.
 */
package unnamed;

import java.util.Vector;

public class RecordsMenu implements ScreenListener,Visitor,Runnable {
	/**
	 * Loaded once in onShow; buildTrackList uses it as every record row's marker sprite and to
	 * centre those markers vertically in their rows.
	 */
	private Sprite2 trophyImage;
	private MenuButton raceButton;
	private MenuButton filterButton;
	private MenuButton prevCarButton;
	private MenuButton nextCarButton;
	private GameView screenManager;
	/**
	 * Null or empty means every car is listed. onShow either persists the constructor's value or
	 * reads it back from the "selwrecordbrand" key.
	 */
	private String brandFilter = null;
	private AnimatedItem carListBox;
	private AnimatedItem carScrollBar;
	private AnimatedItem carScrollUpArrow;
	private AnimatedItem carScrollDownArrow;
	/**
	 * Two labels per car row, brand then name, so car row r owns indices 2r and 2r+1.
	 */
	private AnimatedText [] carLabels;
	/**
	 * Parallel to the car rows: the tier of each listed car, which buildTrackList passes to
	 * WorldRecords.findRecord.
	 */
	private int carIndices[];
	private int visibleCarRows;
	/**
	 * An absolute index into carIndices, not a position on screen; firstCarRow is the first
	 * visible row.
	 */
	private int selectedCarRow;
	private int firstCarRow;
	private int carListTop;
	private AnimatedItem trackListBox;
	private AnimatedItem trackScrollBar;
	private AnimatedItem trackScrollUpArrow;
	private AnimatedItem trackScrollDownArrow;
	/**
	 * Four labels per record row (level, distance, name, time), so record row r owns indices 4r to
	 * 4r+3.
	 */
	private AnimatedText[] trackLabels;
	private AnimatedItem[] trackRowMarkers;
	/**
	 * Null while the selected car has no records; refreshRecords and the race button test for
	 * this.
	 */
	private WorldRecord[] records;
	private int visibleRecordRows;
	private int selectedRecord;
	private int firstRecordRow;
	private int recordListTop;
	private int recordRowHeight;
	/**
	 * Null when no owned tuning matches the selected record's level; the race button then shows a
	 * message instead of starting.
	 */
	private CarTuning recordCars[];
	private int selectedCarIndex;
	private boolean brandGiven =false;
	/**
	 * Written by the loader thread in run and read and cleared on the UI thread in onTick.
	 */
	private volatile String backgroundJob = null;
	/**
	 * A value of 0 means the next tick steps at once; otherwise no step happens until the clock
	 * passes this time. The same holds for the three other timers below.
	 */
	private long leftScrollTime = 0;
	private boolean scrollingLeft;
	private long rightScrollTime = 0;
	private boolean scrollingRight;
	private long trackLeftScrollTime = 0;
	private boolean trackScrollingLeft;
	private long trackRightScrollTime= 0;
	private boolean trackScrollingRight;
	/**
	 * Without a brand, onShow restores the last filter from GameState.
	 */
	public RecordsMenu() {
		brandGiven =false;
	}

	/**
	 * The brand is stored by onShow, with null saved as an empty string, so a later screen built
	 * without a brand sees it.
	 */
	public RecordsMenu(String brand) {
		brandGiven =true;
		this.brandFilter =brand;
	}

	/**
	 * Index of the record whose tunings are shown; -1 forces refreshRecords to rebuild.
	 */
	private int cachedRecord =-1;

	public final void onShow(UiBuilder ui,GameView screenManager) {
		this.trophyImage =ui.loadImage("graphics/menu/trophy.png").load();
		// run only sets backgroundJob; onTick shows the result on a later tick.
		new Thread(this).start();
		this.screenManager =screenManager;
		if(brandGiven) {
			GameState.putString("selwrecordbrand",brandFilter == null ? "" : brandFilter);
			GameState.save();
		} else brandFilter =GameState.getString("selwrecordbrand");
		ui.setBackgroundColor(0xff000000);
		// Title bar inset 1 px, 10 px tall, with the title text drawn on its baseline at y 11.
		ui.createAnimatedSprite(1,1,ui.getWidth() -3,9 +1,0xffcccccc,false,1);
		AnimatedText titleText = new AnimatedText(ResourceUtil.getString("TXT_WORLDS_RECORDS"),5,2 +9);
		ui.addLabel(titleText);
		filterButton =new MenuButton(ResourceUtil.getString("TXT_FILTER_CARS").toUpperCase(),ui,screenManager,this);
		filterButton.setPosition(3,ui.getHeight() -filterButton.getHeight() -4);
		// focusIndex starts at 0, the filter button, so its pressed look marks the initial key
		// focus.
		filterButton.showPressed();
		raceButton =new MenuButton(ResourceUtil.getString("TXT_RACE"),ui,this.screenManager,this);
		raceButton.setPosition(ui.getWidth() -3 -raceButton.getWidth(),filterButton.getY());
		// A 5x10 arrow 4 px right of the filter button, centred vertically on it.
		prevCarButton =new MenuButton(ui,this,(filterButton.getX() +filterButton.getWidth()) +4,filterButton.getY() +((filterButton.getHeight() -10) >> 1),5,10,2);
		// Placed 9 px left of the race button: 5 px of arrow plus a 4 px gap.
		nextCarButton =new MenuButton(ui,this,raceButton.getX() -9,prevCarButton.getY(),5,10,1);
		int top =9 +4;
		// The list area runs from just below the title down to the buttons; for example a 240 px
		// screen with 20 px buttons gives 240-13-20-9 = 198.
		int height =ui.getHeight() -top -raceButton.getHeight() -9;
		int rowHeight = (9 << 1);
		carListBox =ui.createAnimatedSprite(1,top,ui.getWidth() /3,height,0xff2183bc,false,2);
		carScrollBar =ui.createAnimatedSprite(4,0,(ui.getWidth() /3) -4,rowHeight,0xff2183bc,true,3);
		// Each car row is two 9 px text lines; 14 px is kept for the arrows. Example: height 198
		// gives (184)/18 = 10 rows.
		visibleCarRows =((height -14) / rowHeight);
		// Centres the rows in the box: with 198 and 10 rows, carListTop = top + (198-180)/2 =
		// top+9.
		carListTop =top +((height - (rowHeight *visibleCarRows)) >> 1);
		int top1 =carListTop;
		boolean selected;
		Vector allItems =screenManager.getLayers();
		Vector cars =new Vector();
		Vector carIDs =new Vector();
		int total = 0;
		for(int i =0;i < allItems.size();i++) {
			Car car =(Car)allItems.elementAt(i);
			if(brandFilter == null || brandFilter.equals("") || car.resolve(screenManager).getBrand().equals(brandFilter)) {
				// firstCarRow is 0 on first show, so only the first visibleCarRows matching cars
				// start visible.
				selected = (total >= firstCarRow) && (total < (firstCarRow +visibleCarRows));
				// top1 grows 9 per line, so the brand baseline is the row top plus 9 and the name
				// baseline plus 18.
				AnimatedText text = new AnimatedText(car.resolve(screenManager).getBrand(),5,top1+=(9));
				ui.addLabel(text);
				// The clip spans one text height above the baseline and ends 3 px before the left
				// column's right edge.
				text.setClip(text.getX(),text.getY() -text.getTextHeight(),(ui.getWidth() /3) -text.getX() -3,text.getTextHeight());
				text.setVisible(selected);
				cars.addElement(text);
				System.out.println(car.name);
				text =new AnimatedText(car.name,20,top1+=(9));
				ui.addLabel(text);
				text.setClip(text.getX(),text.getY() -text.getTextHeight(),(ui.getWidth() /3) -text.getX() -3,text.getTextHeight());
				text.setVisible(selected);
				cars.addElement(text);
				carIDs.addElement(new Integer(car.tier));
				total++;
			}
		}
		carLabels =new AnimatedText[cars.size()];
		cars.copyInto(carLabels);
		cars.removeAllElements();
		carIndices =new int[carIDs.size()];
		for(int i =0;i < carIDs.size();i++) {
			carIndices[i] =((Integer) carIDs.elementAt(i)).intValue();
		}
		carIDs.removeAllElements();
		// The bar's top is the brand baseline minus 9, the top of the selected car's row.
		carScrollBar.setY(carLabels[(selectedCarRow) << 1].getY() -9);
		// Up arrow: apex 2 px below the box top, 10 px wide base 5 px lower, centred on the left
		// column.
		carScrollUpArrow =ui.createTriangle(ui.getWidth() /6,top +2,(ui.getWidth() /6) +5,(top +2) +5,(ui.getWidth() /6) -5,(top +2) +5,0xff2183bc,true,3);
		// Arrows only appear when there is more than one car to scroll through.
		carScrollUpArrow.setVisible(carIndices.length > 1);
		carScrollDownArrow =ui.createTriangle(ui.getWidth() /6,((top +height) -3),(ui.getWidth() /6) +5,(((top +height) -1) -7),(ui.getWidth() /6) -5,(((top +height) -1) -7),0xff2183bc,true,3);
		carScrollDownArrow.setVisible(carIndices.length > 1);
		// Clamped after the labels are built so that wrapping in onTick (firstCarRow = length -
		// visibleCarRows) never goes negative.
		visibleCarRows =Math.min(visibleCarRows,carIndices.length);
		recordRowHeight =(9 << 1);
		// The record column fills the right two thirds of the screen, starting 3 px after the car
		// column.
		trackListBox =ui.createAnimatedSprite((ui.getWidth() /3) +3,top,(ui.getWidth() /3 << 1) -4,height,0xff2183bc,false,2);
		trackScrollBar =ui.createAnimatedSprite(trackListBox.getX()+2,0,trackListBox.getHeight() -3,recordRowHeight,0xff2183bc,true,3);
		int trackHalfHeight = (trackListBox.getHeight() >> 1);
		trackScrollUpArrow =ui.createTriangle((trackListBox.getX() +trackHalfHeight),top +2,(trackListBox.getX() +trackHalfHeight) +5,(top +2) +5,(trackListBox.getX() +trackHalfHeight) -5,(top +2) +5,0xff2183bc,true,3);
		trackScrollDownArrow =ui.createTriangle((trackListBox.getX() +trackHalfHeight),((top +height) -3),(trackListBox.getX() +trackHalfHeight) +5,(((top +height) -1) -7),(trackListBox.getX() +trackHalfHeight) -5,(((top +height) -1) -7),0xff2183bc,true,3);
		visibleRecordRows =((height -14) / recordRowHeight);
		// Same centring as the car list, with the same 18 px row height.
		recordListTop =top +((height - (recordRowHeight *visibleRecordRows)) >> 1);
		// Needs trophyImage, carIndices and recordListTop to be set first. buildTrackList ends by
		// calling refreshRecords, so the next call usually finds the cache current and does
		// nothing.
		buildTrackList(ui);
		refreshRecords(ui);
	}

	public void run() {
		backgroundJob =WorldRecords.load();
	}

	/**
	 * Every MenuButton is given this menu, and visit tells them apart by identity.
	 */
	public final void visit(UiBuilder ui,Object source) {
		if(source == filterButton) {
			screenManager.select(new CarSelectMenu(true).withScreenClass(RecordsMenu.class),false);
		} else if(source == prevCarButton) {
			// Wraps around: with 3 matching tunings, prev from 0 goes to 2 and next from 2 goes to
			// 0.
			selectedCarIndex--;
			if(selectedCarIndex < 0) {
				selectedCarIndex =recordCars.length -1;
			}
			showCarPreview(ui,ui.getWidth() >> 1,ui.getHeight() -18,recordCars[selectedCarIndex]);
		} else if(source == nextCarButton) {
			selectedCarIndex++;
			if(selectedCarIndex >= recordCars.length) {
				selectedCarIndex =0;
			}
			showCarPreview(ui,ui.getWidth() >> 1,ui.getHeight() -18,recordCars[selectedCarIndex]);
		} else if(source == raceButton) {
			if(records == null) {
				screenManager.showMessage(ResourceUtil.getString("TXT_NO_WR"));
			} else if(recordCars == null) {
				screenManager.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_DONT_HAVE_LEVEL_CAR")).addInt(records[selectedRecord].getLevel() +1).toString());
			} else {
				// Saves the filter so the screen restores it when it is shown again without a
				// brand.
				GameState.putString("selwrecordbrand",brandFilter == null ? "" : brandFilter);
				GameState.save();
				WorldRecord selRec =records[selectedRecord];
				RaceSession race =new RaceSession();
				// Prize is 300 times the third level multiplier times (level+1); for level 2 that
				// is 900 times the multiplier, truncated to int.
				race.prizeMoney =(int) (300f *RewardCalculator.levelMultipliers[2] *(selRec.getLevel() +1));
				race.respectBonus =0;
				// The record's offsetX, offsetY and width are passed as the level, the variant and
				// the stored race data selector. RESULT_FAILED aborts before any depth or scale
				// is set.
				int state =race.loadState(RacingView.fetchRaceData(selRec.getLevel(),selRec.getDistance(),selRec.getCarId()),this.screenManager);
				race.isOnline =true;
				if(state == RaceSession.RESULT_FAILED) {
					this.screenManager.showMessage(ResourceUtil.getString("TXT_OPPONENT_HAS_NEWER_VERSION"));
				} else {
					this.screenManager.setSelectedCar(recordCars[selectedCarIndex].carId);
					// 400 selects a quarter-mile race; any other distance gives a half mile.
					if(selRec.getDistance() == 400) {
						race.setRaceDistance(RaceDistance.QUARTER_MILE);
					} else {
						race.setRaceDistance(RaceDistance.HALF_MILE);
					}
					race.worldRecordRace =true;
					race.setOpponentScaleMode(race.getRaceDistance());
					this.screenManager.select(race,false);
				}
			}
		}
	}

	public final void onTick(UiBuilder ui,long elapsed) {
		// Shows the loader's result once, then clears it so it is not repeated.
		if(backgroundJob != null) {
			WorldRecords.showMessage(backgroundJob,0);
			backgroundJob =null;
		}
		// Snapshots let the code relayout only when the first visible row changed and rebuild the
		// record list only when the selection changed.
		int lastFirstRow =firstCarRow;
		int lastSelectedRow =selectedCarRow;
		if(scrollingLeft && (leftScrollTime == 0 || leftScrollTime < System.currentTimeMillis())) {
			leftScrollTime =System.currentTimeMillis() +250;
			selectedCarRow--;
			// Wraps to the last car and scrolls so it is the bottom row: 12 cars with 10 visible
			// gives selected 11, first 2.
			if(selectedCarRow < 0) {
				selectedCarRow =carIndices.length -1;
				firstCarRow =carIndices.length -visibleCarRows;
			} else if(selectedCarRow < firstCarRow) {
				firstCarRow =selectedCarRow;
			}
		}
		if(scrollingRight && (rightScrollTime == 0 || rightScrollTime < System.currentTimeMillis())) {
			rightScrollTime =System.currentTimeMillis() +250;
			selectedCarRow++;
			if(selectedCarRow >= carIndices.length) {
				selectedCarRow =0;
				firstCarRow =0;
			} else if(selectedCarRow >= (firstCarRow +visibleCarRows)) {
				firstCarRow++;
			}
		}
		if(lastFirstRow != firstCarRow) {
			int index = 0;
			int y =carListTop;
			// Steps two labels per car; visible rows are restacked from carListTop in 9 px lines,
			// hidden ones keep their old y.
			for(int i =0;i < carLabels.length;i+=2) {
				if(index >= firstCarRow && index < (firstCarRow +visibleCarRows)) {
					carLabels[i].setVisible(true);
					carLabels[i +1].setVisible(true);
					carLabels[i].setY(y+=(9));
					carLabels[i +1].setY(y+=(9));
				} else {
					carLabels[i].setVisible(false);
					carLabels[i +1].setVisible(false);
				}
				index++;
			}
		}
		if(selectedCarRow != lastSelectedRow) {
			// Moving the car selection rebuilds the record list, which in turn refreshes the
			// tunings and preview.
			carScrollBar.setY(carLabels[(selectedCarRow) << 1].getY() -9);
			buildTrackList(ui);
		}
		int lastRecRow =firstRecordRow;
		lastSelectedRow =selectedRecord;
		if(trackScrollingLeft && (trackLeftScrollTime == 0 || trackLeftScrollTime < System.currentTimeMillis())) {
			trackLeftScrollTime =System.currentTimeMillis() +250;
			selectedRecord--;
			if(selectedRecord < 0) {
				selectedRecord =records.length -1;
				// Math.max is needed because visibleRecordRows is not clamped to the record count;
				// 3 records with 10 rows visible give 0.
				firstRecordRow =Math.max(0,records.length -visibleRecordRows);
			} else if(selectedRecord < firstRecordRow) {
				firstRecordRow =selectedRecord;
			}
		}
		if(trackScrollingRight && (trackRightScrollTime == 0 || trackRightScrollTime < System.currentTimeMillis())) {
			trackRightScrollTime =System.currentTimeMillis() +250;
			selectedRecord++;
			if(selectedRecord >= records.length) {
				selectedRecord =0;
				firstRecordRow =0;
			} else if(selectedRecord >= (firstRecordRow +visibleRecordRows)) {
				firstRecordRow++;
			}
		}
		if(lastRecRow != firstRecordRow) {
			int index = 0;
			int y =recordListTop;
			// Per row, the level, distance and name share the first line and the time sits 9 px
			// lower.
			for(int i =0;i < trackLabels.length;i+=4) {
				if(index >= firstRecordRow && index < (firstRecordRow +visibleRecordRows)) {
					trackLabels[i].setVisible(true);
					trackLabels[i +1].setVisible(true);
					trackLabels[i +2].setVisible(true);
					trackLabels[i +3].setVisible(true);
					trackLabels[i].setY(y+=(9));
					trackLabels[i +1].setY(y);
					trackLabels[i +2].setY(y);
					trackLabels[i +3].setY(y+=(9));
				} else {
					trackLabels[i].setVisible(false);
					trackLabels[i +1].setVisible(false);
					trackLabels[i +2].setVisible(false);
					trackLabels[i +3].setVisible(false);
				}
				index++;
			}
		}
		if(selectedRecord != lastSelectedRow) {
			// The bar sits at the selected row's offset from the first visible row: selected 5
			// with first 3 gives recordListTop+36.
			trackScrollBar.setY((recordListTop +((selectedRecord -firstRecordRow) *recordRowHeight)));
			refreshRecords(ui);
		}
	}

	/**
	 * A press inside a column highlights it and either starts held scrolling (arrows, 10 px
	 * tolerance) or selects the row under the press.
	 */
	public final void onPress(UiBuilder ui,float x,float y) {
		if(carListBox.collides(x,y,0)) {
			carListBox.setColor(0xfffc2729);
			carScrollBar.setColor(0xfffc2729);
			carScrollUpArrow.setColor(0xfffc2729);
			carScrollDownArrow.setColor(0xfffc2729);
			if(carScrollUpArrow.isVisible() && carScrollUpArrow.collides(x,y,10)) {
				scrollingLeft =true;
			} else {
				scrollingLeft =false;
			}
			if(carScrollDownArrow.isVisible() && carScrollDownArrow.collides(x,y,10)) {
				scrollingRight =true;
			} else {
				scrollingRight =false;
			}
			if(!scrollingRight && !scrollingLeft) {
				// Row from the press offset over 18 px rows: 40 px below carListTop gives row 2,
				// clamped into the visible range.
				int row =(int) ((y -carListTop) / (9 << 1));
				selectedCarRow =firstCarRow +(Math.max(0,Math.min(row,visibleCarRows -1)));
				carScrollBar.setY(carLabels[(selectedCarRow) << 1].getY() -9);
				buildTrackList(ui);
			}
		} else {
			carListBox.setColor(0xff2183bc);
			carScrollBar.setColor(0xff2183bc);
			carScrollUpArrow.setColor(0xff2183bc);
			carScrollDownArrow.setColor(0xff2183bc);
		}
		if(trackListBox.collides(x,y,0)) {
			trackListBox.setColor(0xfffc2729);
			trackScrollBar.setColor(0xfffc2729);
			trackScrollUpArrow.setColor(0xfffc2729);
			trackScrollDownArrow.setColor(0xfffc2729);
			if(trackScrollUpArrow.isVisible() && trackScrollUpArrow.collides(x,y,10)) {
				trackScrollingLeft =true;
			} else {
				trackScrollingLeft =false;
			}
			if(trackScrollDownArrow.isVisible() && trackScrollDownArrow.collides(x,y,10)) {
				trackScrollingRight =true;
			} else {
				trackScrollingRight =false;
			}
			if(!trackScrollingRight && !trackScrollingLeft) {
				int row =(int) ((y -recordListTop) / (9 << 1));
				// rows below the last record are not selectable
				int rows =records == null ? visibleRecordRows : Math.min(visibleRecordRows,records.length -firstRecordRow);
				selectedRecord =firstRecordRow +(Math.max(0,Math.min(row,rows -1)));
				trackScrollBar.setY((recordListTop +((selectedRecord -firstRecordRow) *recordRowHeight)));
				refreshRecords(ui);
			}
		} else {
			trackListBox.setColor(0xff2183bc);
			trackScrollBar.setColor(0xff2183bc);
			trackScrollUpArrow.setColor(0xff2183bc);
			trackScrollDownArrow.setColor(0xff2183bc);
		}
		// Offers the press to each button in turn and stops at the first that takes it.
		if(filterButton.handlePress(x,y)) {
		} else if(raceButton.handlePress(x,y)) {
		} else if(prevCarButton.handlePress(x,y)) {
		} else if(nextCarButton.handlePress(x,y)) {
		}
	}

	/**
	 * Releasing anywhere stops all held scrolling, resets the timers and restores the normal
	 * colours before passing the release to the buttons.
	 */
	public final void onRelease(UiBuilder ui,float x,float y) {
		carListBox.setColor(0xff2183bc);
		carScrollBar.setColor(0xff2183bc);
		carScrollUpArrow.setColor(0xff2183bc);
		carScrollDownArrow.setColor(0xff2183bc);
		scrollingLeft =false;
		scrollingRight =false;
		leftScrollTime =0;
		rightScrollTime =0;
		trackListBox.setColor(0xff2183bc);
		trackScrollBar.setColor(0xff2183bc);
		trackScrollUpArrow.setColor(0xff2183bc);
		trackScrollDownArrow.setColor(0xff2183bc);
		trackScrollingLeft =false;
		trackScrollingRight =false;
		trackLeftScrollTime =0;
		trackRightScrollTime =0;
		if(filterButton.handleRelease(ui,x,y)) {
		} else if(raceButton.handleRelease(ui,x,y)) {
		} else if(prevCarButton.handleRelease(ui,x,y)) {
		} else if(nextCarButton.handleRelease(ui,x,y)) {
		}
	}

	/**
	 * Collects the owned tunings whose power tier equals the selected record's level and shows the
	 * first of them; it rebuilds only when the selected record changed.
	 */
	private void refreshRecords(UiBuilder ui) {
		if(cachedRecord != selectedRecord) {
			cachedRecord =selectedRecord;
			// Cleared first so it stays null when there are no records or no match.
			recordCars =null;
			Vector cars =new Vector();
			if(records != null) {
				Vector tunings=screenManager.getList();
				WorldRecord record =records[selectedRecord];
				for(int i =0;i <tunings.size();i++) {
					CarTuning car =(CarTuning)tunings.elementAt(i);
					try{
						// The model for the tuning's tier gets the tuning's stat levels, so
						// getTierFromPower reflects that tuning; a tuning whose lookup throws is
						// skipped.
						CarModel car2 =screenManager.getTile(car.tier);
						car2.setLevels(car.toStatArray());
						if(car2.getTierFromPower() == record.getLevel()) {
							cars.addElement(car);
						}
					}catch(Exception e){}
				}
			}
			if(cars.size() >0) {
				//We have found matching cars.
				recordCars =new CarTuning[cars.size()];
				cars.copyInto(recordCars);
				cars.removeAllElements();
				// Each new record starts the preview at its first matching tuning.
				selectedCarIndex =0;
				showCarPreview(ui,ui.getWidth() >> 1,ui.getHeight() -18,recordCars[selectedCarIndex]);
				if(cars.size() >1) {
					prevCarButton.show();
					nextCarButton.show();
				} else {
					prevCarButton.show();
					nextCarButton.show();
				}
			} else {
				 // No match: the preview is removed and the car switch arrows are hidden.
				 clearCarSprites(ui);
				prevCarButton.hide();
				nextCarButton.hide();
			}
		}
	}

	/**
	 * Any key press stops held scrolling in both lists; onKeyUp may start it again.
	 */
	public final void onKeyDown(UiBuilder ui,int code) {
		scrollingLeft =false;
		scrollingRight =false;
		leftScrollTime =0;
		rightScrollTime =0;
		trackScrollingLeft =false;
		trackScrollingRight =false;
		trackLeftScrollTime =0;
		trackRightScrollTime =0;
	}

	/**
	 * Key focus: 0 filter, 1 prev car, 2 next car, 3 race, 4 car list, 5 record list.
	 */
	private int focusIndex =0;
	private boolean carListFocused;
	private boolean trackListFocused;
	public final void onKeyUp(UiBuilder ui,int code) {
		int lastFocus =focusIndex;
		// While a list is focused, codes other than 8 and -6 only set its scroll flags: 1 steps
		// back and 6 steps forward through onTick, and the flag stays set until a key press or
		// release clears it.
		if(carListFocused && code != 8 && code != -6) {
			if(code == 1 && carScrollUpArrow.isVisible()) {
				scrollingLeft =true;
			} else {
				scrollingLeft =false;
			}
			if(code == 6 && carScrollDownArrow.isVisible()) {
				scrollingRight =true;
			} else {
				scrollingRight =false;
			}
		} else if(trackListFocused && code != 8 && code != -6) {
			if(code == 1 && trackScrollUpArrow.isVisible()) {
				trackScrollingLeft =true;
			} else {
				trackScrollingLeft =false;
			}
			if(code == 6 && trackScrollDownArrow.isVisible()) {
				trackScrollingRight =true;
			} else {
				trackScrollingRight =false;
			}
		} else if(code == 5) {
			if(focusIndex >= 0 && focusIndex <= 3) {
				focusIndex++;
				if(focusIndex > 3) {
					focusIndex =0;
				} else if(focusIndex == 1 && !prevCarButton.isVisible()) {
					focusIndex =3;
				}
			} else {
				// In the lists, codes 5 and 2 swap focus between the two columns.
				focusIndex =(focusIndex == 4 ? 5 : 4);
			}
		} else if(code == 2) {
			if(focusIndex >= 0 && focusIndex <= 3) {
				focusIndex--;
				if(focusIndex < 0) {
					focusIndex =3;
				} else 	if(focusIndex == 2 && !nextCarButton.isVisible()) {
					focusIndex =0;
				}
			} else {
				focusIndex =(focusIndex == 4 ? 5 : 4);
			}
		} else if(code == 1 || code == 6) {
			if(focusIndex == 0 || focusIndex == 1) {
				focusIndex =4;
			} else if(focusIndex == 3 || focusIndex == 2) {
				focusIndex =5;
			} else if(focusIndex == 4) {
				focusIndex =0;
			} else if(focusIndex == 5) {
				focusIndex =3;
			}
		} else if(code == 8 || code == -6) {
			// Codes 8 and -6 activate the focused button or toggle list focus, which recolours
			// that list's bar and arrows.
			switch(focusIndex) {
			case 0:
				filterButton.activate(ui);
				filterButton.showPressed();
				break;
			case 1:
				prevCarButton.activate(ui);
				prevCarButton.showPressed();
				break;
			case 3:
				raceButton.activate(ui);
				raceButton.showPressed();
				break;
			case 2:
				nextCarButton.activate(ui);
				nextCarButton.showPressed();
				break;
			case 4:
				carListFocused =!carListFocused;
				carScrollBar.setColor(carListFocused ? 0xfffc2729 : 0xff2183bc);
				carScrollUpArrow.setColor(carListFocused ? 0xfffc2729 : 0xff2183bc);
				carScrollDownArrow.setColor(carListFocused ? 0xfffc2729 : 0xff2183bc);
				break;
			case 5:
				trackListFocused =!trackListFocused;
				// The record list cannot take focus when there are no records to scroll.
				if(records == null) {
					trackListFocused =false;
				}
				trackScrollBar.setColor(trackListFocused ? 0xfffc2729 : 0xff2183bc);
				trackScrollUpArrow.setColor(trackListFocused ? 0xfffc2729 : 0xff2183bc);
				trackScrollDownArrow.setColor(trackListFocused ? 0xfffc2729 : 0xff2183bc);
				break;
			}
		}
		// On a focus change, the old target's highlight is removed and the new one's is drawn.
		if(lastFocus != focusIndex) {
			switch(lastFocus) {
			case 0:
				filterButton.hidePressed();
				break;
			case 1:
				prevCarButton.hidePressed();
				break;
			case 3:
				raceButton.hidePressed();
				break;
			case 2:
				nextCarButton.hidePressed();
				break;
			case 4:
				carListBox.setColor(0xff2183bc);
				break;
			case 5:
				trackListBox.setColor(0xff2183bc);
				break;
			}
			switch(focusIndex) {
			case 0:
				filterButton.showPressed();
				break;
			case 1:
				prevCarButton.showPressed();
				break;
			case 3:
				raceButton.showPressed();
				break;
			case 2:
				nextCarButton.showPressed();
				break;
			case 4:
				carListBox.setColor(0xfffc2729);
				break;
			case 5:
				trackListBox.setColor(0xfffc2729);
				break;
			}
		}
	}

	private int cachedRow =-1;
	/**
	 * Rebuilds the record rows for the selected car, removing the previous labels and markers from
	 * the UI first.
	 */
	private void buildTrackList(UiBuilder ui) {
		if(cachedRow != selectedCarRow) {
			// Resetting the cache makes refreshRecords run again even when selectedRecord is 0
			// both before and after.
			cachedRecord =-1;
			cachedRow =selectedCarRow;
			if(trackLabels != null) {
				for(int i =0;i < trackLabels.length;i++) {
					ui.removeLabel(trackLabels[i]);
				}
			}
			if(trackRowMarkers != null) {
				for(int i =0;i < trackRowMarkers.length;i++) {
					ui.removeSprite(trackRowMarkers[i]);
				}
			}
			AnimatedText labels[];
			AnimatedItem markers[];
			// Field cleared first; it is refilled at the end only if at least one record is found.
			records =null;
			selectedRecord =0;
			firstRecordRow =0;
			Vector items =new Vector();
			Vector rowMarkers =new Vector();
			Vector records =new Vector();
			// y centres the trophy in an 18 px row; y1 is the first text baseline, 9 px below the
			// row top.
			int y =recordListTop +((recordRowHeight -trophyImage.getHeight()) >> 1);
			int y1 =recordListTop +(9);
			int count = 0;
			for(int i =0;i < 20;i++) {
				int x =trackScrollBar.getX() +3;
				WorldRecord record;
				// Each level is tried twice: even i asks for the 400 variant (shown as "1/4") and
				// odd i for the 800 variant (shown as "1/2"). So i runs over levels 1 to 10. Only
				// combinations that return a record add a row, so rows stay packed with no gaps.
				if((record =WorldRecords.findRecord(0,((i / 2) +1),i %2 ==0 ? 400 : 800,carIndices[selectedCarRow])) != null) {
					// firstRecordRow was just reset to 0, so the first visibleRecordRows records
					// start visible.
					boolean selected =(count >= firstRecordRow && count < (firstRecordRow + visibleRecordRows));
					records.addElement(record);
					AnimatedItem marker =ui.createSprite(trophyImage,x,y,4);
					marker.setScale(3,1);
					marker.setFrameIndex(2);
					marker.setVisible(selected);
					rowMarkers.addElement(marker);
					// x advances past each item plus 4 px, so the level, distance and name follow
					// one another on the row.
					AnimatedText txt =new AnimatedText(("L" +(i /2 +1)),(x +=(marker.getHeight() +4)),y1);
					ui.addLabel(txt);
					txt.setVisible(selected);
					items.addElement(txt);
					txt =new AnimatedText(((((i %2 ==0 ? "1/4" : "1/2")))),(x +=(txt.getTextWidth() +4)),y1);
					ui.addLabel(txt);
					txt.setVisible(selected);
					items.addElement(txt);
					txt =new AnimatedText((record.getName()),(x +=(txt.getTextWidth() +4)),y1);
					ui.addLabel(txt);
					// The name is clipped to end 2 px before the right edge of the record area.
					txt.setClip(x,y1 -(9),((trackScrollBar.getX() +trackScrollBar.getHeight()) -2) -x,9);
					txt.setVisible(selected);
					items.addElement(txt);
					// The time in ms is shown in seconds to three places, right-aligned on the
					// second line: 12345 ms gives "12.345s".
					txt =new AnimatedText(
							StringFormatter.getInstance().start("%.3fs").addFloat(record.getTimeMs() / 1000f).toString(),
							(trackScrollBar.getX() +trackScrollBar.getHeight()) -2,(((y1 +9))));
					ui.addLabel(txt);
					txt.setVisible(selected);
					txt.setFlags(8).setAlign(0xffeb9016);
					items.addElement(txt);
					y +=(recordRowHeight);
					y1 +=recordRowHeight;
					count++;
				}
			}
			// With no records, the field stays null and the bar and arrows are hidden.
			if(!records.isEmpty()) {
				labels =new AnimatedText[items.size()];
				items.copyInto(labels);
				items.removeAllElements();
				markers =new AnimatedItem[rowMarkers.size()];
				rowMarkers.copyInto(markers);
				rowMarkers.removeAllElements();
				trackLabels =labels;
				trackRowMarkers =markers;
				this.records =new WorldRecord[records.size()];
				records.copyInto(this.records);
				records.removeAllElements();
				// Arrows only appear when there is more than one record to scroll through.
				trackScrollDownArrow.setVisible(this.records.length > 1);
				trackScrollUpArrow.setVisible(this.records.length > 1);
				trackScrollBar.setVisible(true);
				trackScrollBar.setY((recordListTop +((selectedRecord -firstRecordRow) *recordRowHeight)));
			} else {
				trackScrollDownArrow.setVisible(false);
				trackScrollUpArrow.setVisible(false);
				trackScrollBar.setVisible(false);
			}
			// With cachedRecord reset above, this always rebuilds the tuning list and preview.
			refreshRecords(ui);
		}
	}

	/**
	 * Saves the filter and returns to the mode selection screen, consuming the back action.
	 */
	public final boolean onBack(UiBuilder ui) {
		GameState.putString("selwrecordbrand",brandFilter == null ? "" : brandFilter);
		screenManager.select(new ModeSelectionScreen(),false);
		return true;
	}

	private AnimatedItem carSprites[];
	private Sprite2 carImages[];
	/**
	 * Removes the preview sprites and releases their images; the arrays are nulled, so a second
	 * call does nothing.
	 */
	private void clearCarSprites(UiBuilder ui) {
		if(carSprites != null) {
			for(int i =0;i < carSprites.length;i++) {
				ui.removeSprite(carSprites[i]);
			}
		}
		carSprites =null;
		if(carImages != null) {
			for(int i =0;i < carImages.length;i++) {
				ui.releaseImage(carImages[i]);
			}
		}
		carImages =null;
	}

	/**
	 * Draws one tuning centred on x: body, two disk sprites at the front and rear wheel offsets,
	 * and two wheel sprites, with every offset halved and added to the body's left edge.
	 */
	private void showCarPreview(UiBuilder ui,int x,int y,CarTuning tuning) {
		clearCarSprites(ui);
		CarModel car;
		try {
			car =screenManager.getTile(tuning.tier);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		y++;
		carImages =new Sprite2[3];
		carSprites =new AnimatedItem[5];
		// Body and disk images are tinted with the tuning's colours; the wheel image is not
		// tinted.
		carImages[0] =(ui.loadImage(("graphics/cars/" +car.getImageName() +".png")).setTint(tuning.bodyRed,tuning.bodyGreen,tuning.bodyBlue).enableDownscale().load());
		carImages[1] =((ui.loadImage(("graphics/cars/disk.png")).setTint(tuning.diskRed,tuning.diskGreen,tuning.diskBlue).enableDownscale().load()));
		carImages[2] =(ui.loadImage(("graphics/cars/wheel.png")).enableDownscale().load());
		// The body goes on layer 5, the disks on 6 and the wheels on 4.
		carSprites[0] =(ui.createSprite(carImages[0],x -(carImages[0].getWidth() >> 1),y,5));
		carSprites[1] =(ui.createSprite(carImages[1],(x -(carImages[0].getWidth() >> 1)) +(car.frontWheelOffset.x >> 1),y +(car.frontWheelOffset.y >> 1),6));
		carSprites[1].setScale(10,1);
		carSprites[2] =(ui.createSprite(carImages[1],(x -(carImages[0].getWidth() >> 1)) +(car.rearWheelOffset.x >> 1),y +(car.rearWheelOffset.y >> 1),6));
		carSprites[2].setScale(10,1);
		carSprites[3] =(ui.createSprite(carImages[2],(x -(carImages[0].getWidth() >> 1)) +(car.bodyOffset.x >> 1),y +(car.bodyOffset.y >> 1),4));
		carSprites[4] =(ui.createSprite(carImages[2],(x -(carImages[0].getWidth() >> 1)) +(car.diskOffset.x >> 1),y +(car.diskOffset.y >> 1),4));
	}
}
