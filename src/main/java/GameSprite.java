/**
 * Holds one moving map object whose size, health, speed and animation range the constructor picks
 * from its type code. update() runs once per tick in a fixed order: animation, an overlap test
 * against the player position read from GameScreen, per-type behaviour that reads the tile grid
 * GameScreen.mapTiles (16-pixel tiles, 32 per row, indexed column + (row << 5)), and finally
 * position += velocity. It shares state with GameScreen both ways, reading the player position and
 * airborne flag and changing player damage, menus, music and level completion. A type 3 sprite
 * only moves once path is set.
 */
public final class GameSprite {
	byte type;
	int x,y;
	int step;
	int width,height;
	int vx,vy;
	int frameX;
	int state;
	int stateTimer;
	int health;
	int variant;
	int imageIndex;
	
	boolean solid,dead;
	
	/**
	 * animDelay is how many updates pass between animation steps; frameY then moves by yStep and
	 * bounces between yMin and yMax.
	 */
	byte animTimer,animDelay;
	int frameY,yMin,yMax,yStep;
	
	Bounds path;

	/**
	 * hSpeed is doubled into vx for types 0 and 1, becomes variant for type 3, becomes health for
	 * type 7 and picks the frame row for type 15; direction is read only by type 16.
	 */
	public GameSprite(int x,int y,int hSpeed,int direction,byte type,int imageIndexArg) {
		this.type=type;
		imageIndex=imageIndexArg;
		solid=false;
		
		width=16;
		
		height=16;
		
		this.x=x;
		this.y=y;
		
		vx=0;
		vy=0;
		
		animDelay=3;
		animTimer=0;
		
		state=0;
		dead=false;
		
		switch(this.type) {
			case 0: //spider
				state=0;
				yMin=yMax=yStep=0;
				state=0;
				
				health=8;
				
				vy=-4;
				// Doubling the speed: hSpeed -1 gives vx -2.
				vx=hSpeed<<1;
				step=2;
				break;
			case 1: //rain cloud
				health=12;
				
				yMin=0;
				yStep=16;
				yMax=16;
				
				vx=hSpeed<<1;
				
				step=1;
				height=13;
				break;
			case 2: //dust devil
				health=8;
				height=20;
				yMin=yStep=yMax=0;
				frameX=0;
				// Staggers the wait by tile column: x=48 is column 3, so 4 + (3 << 3) = 28 ticks
				// before rising.
				stateTimer=4+((x>>4)%4<<3);
				// step keeps the starting y here, so the whirlwind can be put back there when it
				// lands.
				step=this.y;
				break;
			case 3: //slide
				health=8;
				yMin=0;
				yStep=16;
				yMax=16;
				
				animDelay=1;
				variant=hSpeed;
				break;
			case 4: //flame
				health=8;
				yMin=0;
				yStep=16;
				yMax=32;
				
				animDelay=1;
				break;
			case 5: //parachute
				width=10;
				height=18;
				vy=1;
				step=1;
				break;
			case 6: //ice
				yMin=yMax=48;
				
				width=16;
				height=16;
				
				frameX=16;
				vy=1;
				step=1;
				break;
			case 7: //cyclops
				health=hSpeed;
				width=80;
				height=80;
				
				// The 80x80 box is anchored 48 px left and 64 px up from the given point; update
				// adds these back when the cyclops is touched.
				this.x-=48;
				this.y-=64;
				
				solid=true;
				break;
			case 8: //insecticide
				frameX=yMin=0;
				yMax=48;
				yStep=24;
				health=16;
				
				width=height=24;
				vy=1;
				step=1;
				break;
			case 9: //insecticide
				yMin=0;
				yMax=48;
				health=0;
				frameX=0;
				yStep=24;
				width=height=24;
				vy=1;
				step=1;
				break;
			case 10: //insecticide
				frameX=yMin=0;
				yMax=48;
				yStep=24;
				health=32;
				
				width=height=24;
				vy=1;
				step=1;
				break;
			case 11: //insecticide
				frameX=yMin=0;
				yMax=48;
				yStep=24;
				health=48;
				
				width=height=24;
				vy=1;
				step=1;
				break;
			case 12: //insecticide
				frameX=yMin=0;
				yMax=48;
				yStep=24;
				health=64;
				
				width=height=24;
				vy=1;
				step=1;
				break;
			case 13: //can
				yMin=0;
				yMax=30;
				yStep=10;
				
				animDelay=2;
				width=10;
				height=32;
				
				solid=true;
				break;
			case 14: //centipede
				yStep=0;
				
				width=48;
				height=48;
				this.x-=16;
				this.y-=32;
				// With yStep 0 the frame stays at -100 until the centipede is triggered and sets
				// row 34.
				yMin=yMax=-100;
				solid=true;
				break;
			case 15: //bees
				width=8;
				height=14;
				
				if(hSpeed<0)yMax=yMin=8;
				else yMax=yMin=0;
				frameX=32;
				
				solid=true;
				break;
			case 16: //spiders
				width=14;
				height=8;
				
				yMax=yMin=16;
				if(direction<0)frameX=40;
				else frameX=32;
				
				solid=true;
				break;
		}
		// Animation always starts at the bottom of the frame range.
		frameY=yMin;
		
		// An image index above 100 means "index minus 100, start frozen": 103 gives image 3 and
		// state 9, so the next 17 updates return early without moving.
		if(imageIndexArg>100) {
			imageIndex-=100;
			stateTimer=16;
			state=9;
		}
	}
	
	public final void update() {
		// While frozen, nothing else runs: no animation, collision or movement.
		if(state==9) {
			if(stateTimer>0)stateTimer--;
			else state=0;
			return;
		}
		
		int collisionY=GameScreen.playerY;
		int collisionX=GameScreen.playerX;
		boolean collision=false;

		// tx is the tile column of the left edge, tx2 the next column once more than 3 px into the
		// tile: x=37 gives tx 2 and, since 37 % 16 = 5, tx2 3.
		int tx=x>>4;
		if(tx<0)tx=0;
		int tx2=tx;
		if(x%16>3)tx2++;
		
		// ty2 is the tile row at the position after this tick's vertical move, 6 px below y.
		int ty2=(y+vy+6)>>4;
		if(ty2<0)ty2=0;
		int ty3=0;
		
		//animate
		if(animTimer>0)animTimer--;
		else {			
			animTimer=animDelay;
			// Ping-pong animation: with yMin 0, yMax 32, yStep 16 the frame runs 0, 16, 32, 16, 0,
			// reversing at each end.
			frameY+=yStep;
			
			if(frameY>=yMax) {
				yStep=-yStep;
				frameY=yMax;
			} else {
				if(frameY<=yMin) {
					yStep=-yStep;
					frameY=yMin;
				}
			}
		}
		
		//collision with character
		if(state!=1&&!GameScreen.airborne) {
			//normal enemies
			if(collisionY+20>=y&&collisionY<=y+height&&collisionX+20>=x&&collisionX<=x+width) {
				// Overlap between a 20x20 player box and the sprite; types 0-4 hurt the player and
				// lose a health point, types 5-7 vanish, and every type records the touch in
				// collision.
				if(type<5) {
					GameScreen.hurtPlayer();
					health--;
					if(health==0)dead=true;
					// Jumps to a frame past the animated range to show the hit; the next animation
					// step clamps it back to yMax.
					frameY=yMax+width;
				} else if(type<8) {
					dead=true;
				}
				collision=true;
			}
			
			// A second band reaching height pixels above the sprite's top damages types 0-4
			// without hurting the player; at zero health the sprite dies.
			if(type<5&&!solid) {
				if(collisionY+32>=y-height&&collisionY<=y+4&&collisionX+20>=x&&collisionX<=x+width) {
					if(health>0) {
						health--;
						frameY=yMax+width;
					} else dead=true;
				}
			}
		}
		
		switch(type) {
			case 0: //spider
				//horizontal facing
				if(vx<0)frameX=0;
				else frameX=16;
				
				//bounds checking
				if(x<0) {
					x=0;
					vx=-vx;
				}
				// The spider is kept inside x 0 to 512, turning around at either limit.
				if(x>512) {
					x=512;
					vx=-vx;
				}
				
				//gravity
				if(vy<6)vy++;
				// Only when falling or at rest: any tile value of 20 or less below counts as
				// ground and bounces the spider up with vy -6, placing its bottom 2 px into that
				// row, e.g. ty2=5, height 16 gives y = 96 - 14 = 82.
				if(vy>=0)
				if(GameScreen.mapTiles[tx+((ty2+1)<<5)]<=20||GameScreen.mapTiles[tx2+((ty2+1)<<5)]<=20) {
					vy=-6;
					y=((ty2+1)<<4)-(height-2);
				}
				
				//movement/collision
				if(vx<0) {
					// x > 16 keeps tx-1 at zero or above; a wall tile turns the spider, snapping
					// it to its tile when within 4 px, and tile 41 also turns it on the left.
					if(x>16&&ty2>=0) {
						if(GameScreen.mapTiles[tx-1+(ty2<<5)]<=20&&x%16<4) {
							vx=-vx;
							x=tx<<4;
						} else if(GameScreen.mapTiles[tx-1+(ty2<<5)]<=20||GameScreen.mapTiles[tx-1+(ty2<<5)]==41||GameScreen.mapTiles[tx-1+((ty2+1)<<5)]==41) {
							vx=-vx;
						}
					}
				} else if(vx>0) {
					if(ty2>=0) {
						// Mirrors the left-hand case, with tile 42 turning the spider on the
						// right.
						if(GameScreen.mapTiles[tx2+1+(ty2<<5)]<=20&&x%16<4) {
							vx=-vx;
							x=tx2<<4;
						} else if(GameScreen.mapTiles[tx2+1+(ty2<<5)]<=20||GameScreen.mapTiles[tx+1+(ty2<<5)]==42||GameScreen.mapTiles[tx+1+((ty2+1)<<5)]==42) {
							vx=-vx;
						}
					}
				}
				break;
			case 1: //rain clouds
				if(vx>0) {
					if(vx<2) vx++;
					// Clouds accelerate to speed 2 and reverse on a wall or on tile 42 (right) /
					// 41 (left).
					if(GameScreen.mapTiles[tx+1+(ty2<<5)]<=20||GameScreen.mapTiles[tx+1+(ty2<<5)]==42) vx=-1;
				} else {
					if(vx>-2) vx--;
					if(GameScreen.mapTiles[tx-1+(ty2<<5)]<=20||GameScreen.mapTiles[tx-1+(ty2<<5)]==41) vx=1;
				}

				// Checking before adding makes vy cycle 0, 1, 2, 1, 0, -1, -2, -1, giving a gentle
				// bob.
				if(vy==2||vy==-2) {
					step=-step;
				}
				vy+=step;
				
				//horizontal facing
				if(vx<0)frameX=0;
				else frameX=16;
				break;
 			case 2: //dust devil
				if(state==0) {
					//wait before rising
					if(stateTimer>0)stateTimer--;
					else {
						 // Both state blocks run in the same call, so rising starts on the tick
						 // the wait ends.
						 vy=0;
						 state=3;
					}
				}
				
				if(state==3) {
					//swirl up
					if(vy>-6)vy--;
					
					//particle effect
					if(y%8==0) GameScreen.particles.add(new SpriteMotion(x,y,SpriteMotion.MOTION_TYPE_NORMAL_FAST));
					
					//does the whirlwind hit the ground?
					if(GameScreen.mapTiles[tx+(ty2<<5)]<=20) {
						// Hitting ground resets the whirlwind to its start y with a 64-tick wait.
						state=0;
						stateTimer=64;
						y=step;
						vy=0;
					}
				}
				break;
			case 3: //slide
				//move around the edges of the path bounds
				if(path!=null) {
					// variant walks the rectangle clockwise: right along the top, down the right
					// side, left along the bottom, up the left side; each leg clamps to its edge
					// once passed and zeroes that axis's speed.
					switch(variant) {
						case 0:
							if(x>path.x+path.width) {
								variant++;
								vx=0;
								x=path.x+path.width;
							} else vx=2;
							break;
						case 1:
							if(y>path.y+path.height) {
								variant++;
								vy=0;
								y=path.y+path.height;
							} else vy=2;
							break;
						case 2:
							if(x<path.x-16) {
								variant++;
								vx=0;
								x=path.x-height;
							} else vx=-2;
							break;
						case 3:
							if(y<path.y-16) {
								variant=0;
								vy=0;
								y=path.y-height;
							} else vy=-2;
							break;
					}
				}
				break;
			case 4: //flame
				//amoeba-like movement
				if(collisionX<x&&vx>-2) vx--;
				if(collisionX>x&&vx<2) vx++;
				if(collisionY<y&&vy>-2) vy--;
				if(collisionY>y&&vy<2) vy++;
				
				//horizontal facing
				if(vx<0)frameX=0;
				else frameX=16;
				break;
			case 5: //parachute
				//bouncing movement
				vy+=step;
				if(vy>2) step=-1;
				if(vy<-2) step=1;
				break;
			case 6: //ice
				vy+=step;
				if(vy>2) step=-1;
				if(vy<-2) step=1;
				break;
			case 7: //cyclops
				if(collision) {
					//undo the constructor offset
					dead=true;
					// Restores the point originally given to the constructor.
					x+=48;
					y+=64;
				}
				break;
			case 8: //insecticide
				// Types 8 to 12 share this machine and differ only in the number passed to
				// showPauseMenu; a touch freezes the frame at -24, opens the menu, then the sprite
				// rises for 8 ticks and dies on the 9th.
				switch(state) {
					case 0:
						if(collision) {
							state=1;
							stateTimer=8;
							vy=0;
							frameY=yMax=yMin=-24;
							yStep=0;
							GameScreen.showPauseMenu(16);
						}
						vy+=step;
						if(vy>2) step=-1;
						if(vy<-2) step=1;
						break;
					case 1:
						if(stateTimer>0)stateTimer--;
						else dead=true;
						//up/down movement
						if(vy>-6)vy--;
						break;
				}
				break;
			case 9: //insecticide+
				switch(state) {
					case 0:
						if(collision) {
							state=1;
							stateTimer=8;
							vy=0;
							frameY=yMax=yMin=-24;
							yStep=0;
							GameScreen.showPauseMenu(15);
						}
						vy+=step;
						if(vy>2) step=-1;
						if(vy<-2) step=1;
						break;
					case 1:
						if(stateTimer>0)stateTimer--;
						else dead=true;
						//up/down movement
						if(vy>-6)vy--;
						break;
				}
				break;
			case 10: //insecticide
				switch(state) {
					case 0:
						if(collision) {
							state=1;
							stateTimer=8;
							vy=0;
							frameY=yMax=yMin=-24;
							yStep=0;
							GameScreen.showPauseMenu(18);
						}
						vy+=step;
						if(vy>2) step=-1;
						if(vy<-2) step=1;
						break;
					case 1:
						if(stateTimer>0)stateTimer--;
						else dead=true;
						//up/down movement
						if(vy>-6)vy--;
						break;
				}
				break;
			case 11: //insecticide
				switch(state) {
					case 0:
						if(collision) {
							state=1;
							stateTimer=8;
							vy=0;
							frameY=yMax=yMin=-24;
							yStep=0;
							GameScreen.showPauseMenu(17);
						}
						vy+=step;
						if(vy>2) step=-1;
						if(vy<-2) step=1;
						break;
					case 1:
						if(stateTimer>0)stateTimer--;
						else dead=true;
						//up/down movement
						if(vy>-6)vy--;
						break;
				}
				break;
			case 12: //insecticide
				switch(state) {
					case 0:
						if(collision) {
							state=1;
							stateTimer=8;
							vy=0;
							frameY=yMax=yMin=-24;
							yStep=0;
							GameScreen.showPauseMenu(19);
						}
						vy+=step;
						if(vy>2) step=-1;
						if(vy<-2) step=1;
						break;
					case 1:
						if(stateTimer>0)stateTimer--;
						else dead=true;
						//up/down movement
						if(vy>-6)vy--;
						break;
				}
				break;
			case 14: //centipede
				// A touch moves state 0 to 1 only once; state 1 runs for a single tick, shrinking
				// the box to 14x14 and setting the target height.
				if(collision)if(state==0)state=1;
				
				switch(state) {
					case 1:
						//centre on the box opening
						x+=25;
						y+=24;
						width=14;
						height=14;
						yMax=yMin=34;
						frameX=16;
						
						//lid open - rise up
						step=y-24;
						state=2;
						stateTimer=2;
						GameScreen.invulnerableTimer=999;
						GameScreen.playMusic(3);
						break;
					case 2:
						if(stateTimer>0)stateTimer--;
						else {
							// The sprite moves 2 px every third call; from 24 px below, the 13th
							// move passes the target, is clamped, and completes the level.
							stateTimer=2;
							
							y-=2;
							
							if(y<step) {
								y=step;
								state++;
								GameScreen.levelComplete=true;
							}
						}
						break;
				}
				break;
		}
		
		//movement
		x+=vx;
		y+=vy;
	}
}
