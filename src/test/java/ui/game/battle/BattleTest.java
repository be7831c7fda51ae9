package ui.game.battle;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import control.Game;
import control.GameCanvas;
import control.InGame;
import elements.Skill;
import ui.game.GameScreen;
import ui.game.scene.GameScene;
import ui.menu.MenuScene;

@RunWith(InGame.class)
public class BattleTest {
	BattleScreen battle;
	Skill hero;

	@Before
	public void newGame() throws Exception {
		Game.newGame();
		Game.finishDialog();
		Game.goTo(5, 0);
		hero = GameScreen.party[0];
	}

	// a battle in the battle zone against these monsters, on the command wheel, its chances fixed
	void fight(final int chance, int... monsters) throws Exception {
		// randomSeq becomes the monster list of the next battle.
		GameScreen.randomSeq = monsters;
		GameScene.changeState(2);
		// state is tested first, so battleScene is read only once the battle is on; key 1 is the
		// command wheel.
		for (int i = 0; i < 100 && (GameScreen.state != 2 || battle().currentState.key != 1); i++) {
			Game.frame();
		}
		battle = battle();
		// Set after the battle starts, so its own Random is replaced; only nextInt() is fixed, at
		// chance × 2 (198 for 99, 0 for 0).
		battle.random3 = new Random() {
			public int nextInt() {
				return chance * 2;
			}
		};
	}

	static BattleScreen battle() {
		return GameScreen.battleScene;
	}

	void choose(int option) throws Exception {
		// Each up turns the wheel one option, finished over frames while rotatingForward; at most
		// 5 turns.
		for (int n = 0; n < 5 && battle.selectedOption != option; n++) {
			Game.press(Game.UP);
			for (int i = 0; i < 20 && battle.rotatingForward; i++) {
				Game.frame();
			}
		}
		Game.press(Game.FIRE);
	}

	void until(int key) throws Exception {
		// Up to 300 frames, then fails if the key was not reached.
		for (int i = 0; i < 300 && battle.currentState.key != key; i++) {
			Game.frame();
		}
		assertEquals(key, battle.currentState.key);
	}

	@Test
	public void theWheelTurnsAnAttackHitsForAttackMinusDefenceThenTheMonsterHitsBack() throws Exception {
		fight(99, 51);
		Game.press(Game.UP);
		Game.frames(10);
		assertEquals(1, battle.selectedOption);
		Game.press(Game.DOWN);
		Game.frames(10);
		assertEquals(0, battle.selectedOption);
		MonsterSprite boss = battle.enemySprites[0];
		int x = battle.heroSprites[0].x, health = boss.originX, life = hero.hp;
		choose(0);
		Game.press(Game.FIRE);
		until(4);
		assertTrue(battle.heroSprites[0].x < x);
		until(6);
		Game.frames(2);
		// E.g. attack 12 against extentY 4 takes 8 off originX.
		assertEquals(health - (hero.attack - boss.extentY), boss.originX);
		until(1);
		// Back on the wheel the hero has walked back to his starting x.
		assertEquals(x, battle.heroSprites[0].x);
		assertEquals(life - (boss.extentX - hero.defense), hero.hp);
	}

	@Test
	public void theSecondHeroThrowsHisBoomerangFromWhereHeStands() throws Exception {
		GameScreen.party = new Skill[] {new Skill(1, 1)};
		fight(99, 51);
		int x = battle.heroSprites[0].x, health = battle.enemySprites[0].originX;
		boolean thrown = false;
		choose(0);
		Game.press(Game.FIRE);
		for (int i = 0; i < 100 && battle.enemySprites[0].originX == health; i++) {
			Game.frame();
			thrown |= battle.flyAnimation != null;
			// He never leaves his x while the boomerang flies.
			assertEquals(x, battle.heroSprites[0].x);
		}
		assertTrue(thrown);
		assertTrue(battle.enemySprites[0].originX < health);
	}

	@Test
	public void anItemHealsTheChosenMemberAndDefendPassesTheTurn() throws Exception {
		fight(99, 51);
		hero.hp = 10;
		choose(1);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.frames(3);
		assertEquals(hero.maxHp, hero.hp);
		// Item 52 is used up: indexOf no longer finds it.
		assertEquals(-1, Skill.indexOf(52));
		until(1);
		choose(2);
		// Defend (option 2) goes straight to state 16.
		assertEquals(16, battle.currentState.key);
	}

	@Test
	public void fleeingWorksByChanceButNeverFromTheBoss() throws Exception {
		// Monsters 0, 51, 0 with rolls of 0: the boss among them makes fleeing fail into state 27.
		fight(0, 0, 51, 0);
		choose(3);
		assertEquals(27, battle.currentState.key);
		Game.press(Game.FIRE);
		until(1);
		battle.random3 = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		// With the boss made type 1, the same rolls let the flight succeed and level 5's map
		// return.
		battle.enemySprites[1].type = 1;
		choose(3);
		Game.toMap();
		assertEquals(1, GameScreen.state);
		assertEquals(5, control.GameConfig.level);
	}

	@Test
	public void magicNeedsItsMpAHealTargetsAMemberAndTheUltimateAFullRage() throws Exception {
		GameScreen.party = new Skill[] {new Skill(1, 1)};
		hero = GameScreen.party[0];
		fight(99, 51);
		// 12 mp: the first spell is refused on fire, the second costs 11, leaving 1, and heals 2 ×
		// magicAttack.
		hero.mp = 12;
		hero.hp = 10;
		choose(4);
		assertEquals(11, battle.currentState.key);
		Game.press(Game.FIRE);
		assertEquals(11, battle.currentState.key);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(12, battle.currentState.key);
		Game.press(Game.FIRE);
		assertEquals(1, hero.mp);
		Game.frames(3);
		assertEquals(10 + hero.magicAttack * 2, hero.hp);

		until(1);
		choose(4);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// Rage 99 leaves the third spell refused; 100 casts it and empties rage.
		hero.rage = 99;
		Game.press(Game.FIRE);
		assertEquals(11, battle.currentState.key);
		hero.rage = 100;
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(15, battle.currentState.key);
		assertEquals(0, hero.rage);
	}

	@Test
	public void victoryGivesExperienceALevelAndWhatTheMonstersDropped() throws Exception {
		fight(0, 0);
		// 20 experience plus monster 0's reward reaches level 2.
		hero.experience = 20;
		int money = Skill.money;
		choose(0);
		Game.press(Game.FIRE);
		until(35);
		Game.press(Game.FIRE);
		assertEquals(36, battle.currentState.key);
		assertEquals(2, hero.level);
		for (int i = 0; i < 20 && GameScreen.state == 2; i++) {
			Game.press(Game.FIRE);
		}
		Game.toMap();
		// Monster 0 leaves 11 money and item 50.
		assertEquals(money + 11, Skill.money);
		assertTrue(Skill.indexOf(50) >= 0);
	}

	@Test
	public void defeatShowsGameOverAndAKeyTheTitleWhereANewGameStartsClean() throws Exception {
		fight(99, 51);
		hero.hp = 1;
		// Item, flag and a defend with 1 hp: all set before the loss must be gone after the next
		// new game.
		Skill.addEntry(13, 1);
		GameScreen.missionScript.data[2] = 1;
		choose(2);
		for (int i = 0; i < 300 && GameScreen.state != 5; i++) {
			Game.frame();
		}
		assertEquals(5, GameScreen.state);
		Game.press(Game.FIRE);
		for (int i = 0; i < 20 && !(GameCanvas.currentScreen instanceof MenuScene); i++) {
			Game.frame();
		}
		assertTrue(GameCanvas.currentScreen instanceof MenuScene);
		Game.press(Game.FIRE);
		Game.toMap();
		assertEquals(0, GameScreen.missionScript.getValue(2));
		assertEquals(-1, Skill.indexOf(13));
		assertEquals(1, GameScreen.party.length);
		assertNotNull(GameScreen.mainScene.map.tilesetImage);
	}
}
