#!/usr/bin/env python3
# Writes game2's data resources src/main/resources/a/{i,l,p,g10,g11,s,b0}, each laid out as
# GameScreen reads it (layout: data/LAYOUT.md). Standard library only: python3 data/make_data.py
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'a')

# ---- keys: MicroEmulator key codes; keyPressed stores code + 50 ------------------------------
UP, DOWN, LEFT, RIGHT, FIRE, SOFT1, SOFT2, CLEAR = -1, -2, -3, -4, -5, -6, -7, -8
def k(c): return (ord(c) if isinstance(c, str) else c) + 50
KEY_SETS = [  # (headerShorts index, keys); isKeyInSet(key, count<<16 | index)
    (0, [UP, '2']),                      # 131072 menu up
    (2, [DOWN, '8']),                    # 131074 menu down
    (4, [SOFT1, FIRE, '5', '#']),        # 262148 select; [4] is also pressed to end the intro
    (10, [SOFT1, FIRE, '5', '#', '0']),  # 327690 skip intro / confirm result screens
    (15, [RIGHT, '6']),                  # 131087 option 2: volume up, more players
    (17, [LEFT, '4']),                   # 131089 option 3: volume down, fewer players
    (19, [SOFT2, CLEAR]),                # 131091 delete a letter (name entry)
    (21, ['5', FIRE]),                   # 131093 start play (game states 1500, 1)
    (23, [LEFT, '4']), (25, [RIGHT, '6']),   # 131095/131097 nudge x-, x+
    (27, [DOWN, '8']), (29, [UP, '2']),      # 131099/131101 nudge y+, y-
    (31, [UP, '2']), (33, [DOWN, '8']),      # 131103/131105 scroll result text
]   # fixed in the code: 43 = SOFT2 (back / No / pause), 46 = RIGHT (next letter), 99/101/103 = keys 1/3/5

# ---- strings (file l): groups are contiguous index ranges, id order --------------------------
GROUPS = [0, 35, 57, 120, 127, 144]  # group id = [GROUPS[id], GROUPS[id+1]); loadStrings(id)
HELP = ('Keys\n1: left flipper\n3: right flipper\n5: launch the ball\n2 4 6 8: nudge the table\n'
        'Right soft key: pause\n\nEach player has 3 balls; up to 8 players take turns. Light '
        'lanes, targets and ramps to start modes and lock balls. Nudge too hard and the table tilts.\n\n'
        'Modes\nPing pong, Target hunt, Drop targets, Ramp combos and Code breaker. A mode is picked '
        'when the lock is lit; finish it in time for its points.\n\nBonus\nThe bonus grows as you play '
        'and is multiplied at the end of each ball. Complete the targets to raise the multiplier.\n\n'
        'Extra ball\nScore enough points for an extra ball.\n\nMenu\nThe right soft key pauses the game; '
        'choose Quit game to end it. Continue resumes a game you quit.')
S = {
    # group 0: menus (loaded for the main menu)
    0: 'Pinball', 1: 'Continue', 2: 'Version 1.0', 3: 'New game', 4: 'Options', 5: 'Help',
    6: 'High scores', 7: 'About', 8: 'Players: %1', 9: 'Exit', 10: 'Start game', 11: 'Sound',
    12: 'Volume', 13: 'Reset high scores', 14: 'Back', 15: 'Resume', 16: 'Quit game',
    17: 'Paused', 18: 'Player names', 19: HELP, 20: 'Pinball\nA table for 1 to 8 players.',
    # group 1: common (loaded first)
    35: 'Yes', 36: 'No', 37: '%1?', 38: 'Select', 39: 'Back', 40: 'Change', 41: 'Exit',
    42: 'Resume', 43: 'On', 44: 'Off', 45: 'Enable sound', 52: 'Loading',
    # group 2: play
    57: 'OK', 58: '\x14%1. %2\x15%3', 61: 'Player ', 62: 'High scores', 64: 'Press 5',
    65: 'to launch', 66: 'Extra ball! Next at %1', 67: 'Lock the balls', 68: 'Shoot the ramp',
    69: 'Complete the targets', 70: 'Hit the drop targets', 71: 'Roll over the lanes',
    72: 'Skill shot!', 73: 'Skill shot: lane %1', 74: 'Multiplier x%1', 75: 'Bonus is %1',
    76: 'Bonus x%1', 77: 'Targets complete!', 78: 'Power level %1', 79: '%1 more to go',
    80: 'Maximum power!', 81: 'Power down!', 82: '%1 targets to go', 83: 'Lane level %1',
    84: 'All lanes lit!', 85: 'Hit the lit lane', 86: 'Time: %1', 87: 'Game over',
    88: 'Shoot again', 89: 'Total: %1', 90: 'Score: %1', 91: 'Flippers: 1 and 3',
    92: 'End of ball', 93: 'Left lock lit', 94: 'Right lock lit', 95: '%1 lights to go',
    96: 'Light the lock first', 98: 'Lock 1 is lit', 99: 'Lock 2 is lit', 100: 'Lock 3 is lit',
    101: 'Jackpot x%1', 102: 'Lock is busy', 103: '%1 hits to go', 104: 'Level 1 lit',
    105: 'Level 2 lit', 106: 'Level 3 lit!', 107: 'Mode over', 108: 'Time is up',
    109: 'All modes done!', 110: 'Super bonus %1', 111: 'Hole bonus', 112: 'Ball 1 locked %1',
    113: 'Ball 2 locked %1', 114: 'Ball 3 locked %1', 115: '+%1 seconds', 116: '%1 more hits',
    117: '%1 points', 118: 'Picking a mode', 119: 'Mode:',
    # group 3: intro
    121: 'Skip',
    # group 4: more play, name entry
    127: 'TILT!', 128: 'Careful!', 133: 'Bonus: %1', 137: 'OK', 138: 'Delete',
    139: 'Ping pong', 142: 'Target hunt', 140: 'Drop targets', 143: 'Ramp combos', 141: 'Code breaker',
}   # indices not listed are unused by the code and hold ''

# ---- menu items (headerShorts 329 + item*4): type, param, flag, string -----------------------
# type 1 submenu (param = menu), 2 handleCommand, 3 handleKeyAction (param 1 = ask "%1?" first),
# 4 toggle settings[param], 5 volume; flag 0 shown, 1 greyed, 2 hidden
ITEMS = {
    0: (1, 20, 0, 3), 1: (1, 15, 0, 4), 2: (1, 18, 0, 5), 3: (1, 19, 0, 6), 4: (1, 17, 0, 7),
    5: (4, 0, 0, 11), 6: (5, 0, 0, 12),
    14: (3, 0, 2, 1),    # continue; its flag (headerShorts[387]) is set by loadAllData/saveAllData
    19: (2, 1, 0, 9), 21: (2, 1, 0, 13), 23: (2, 1, 0, 45), 24: (3, 0, 0, 15), 25: (3, 1, 0, 16),
    26: (2, 0, 0, 14), 27: (2, 0, 0, 35), 28: (2, 0, 0, 36), 29: (3, 0, 0, 10),
}
UNUSED_ITEM = (0, 0, 2, 0)
# ---- menus (headerShorts 305 + id -> offset into 186+): kind, title, ... ----------------------
MENUS = {
    14: [0, 0, 7, 14, 0, 1, 2, 3, 4, 19],   # main: list of 7 items
    16: [0, 17, 4, 24, 1, 2, 25],           # pause
    15: [0, 4, 4, 5, 6, 21, 26],            # options
    18: [1, 5, 1, 19],                      # help: text screen, strings[19]
    17: [1, 7, 1, 20],                      # about: strings[20] + strings[2]
    19: [1, 6, 2, 0],                       # high scores, record table 0
    20: [3, 18, 8, 0, 29],                  # player names: up to 8, then item 29
}   # other menu ids show the main menu

# ---- art (files p, g<n>): one palette, flat placeholder frames ------------------------------
PALETTE = [0, 0xFFE0, 0x8410, 0xFFFF, 0x000F, 0x2108]  # RGB565; 0 transparent; 1 yellow, 2 grey, 3 white, 4, 5 dark
# sheet -> [(sprite id, width, height, colour, transform codes)]
INTRO = [(57, 64, 24, 1, ()), (58, 16, 6, 1, ()), (59, 160, 64, 1, ()), (60, 160, 16, 1, ()),
         (61, 160, 20, 1, ())]
SIZES = {6: (18, 40), 7: (44, 8), 8: (44, 8), 24: (14, 14)}   # plunger, flippers, bumper caps
# The playfield background: entries 0-3 (top, sprites 22/21 20/19 18/17 16/15) and 4-9 (bottom,
# 14/13 12/11 10/9 3/0 4/1 5/2) in two looks that setSpriteTable swaps; each look is one shared frame.
BACKDROP = {22: (128, 116, 4), 21: (128, 116, 5), 14: (128, 78, 4), 13: (128, 78, 5)}
SAME = dict([(n, 22) for n in (20, 18, 16)] + [(n, 21) for n in (19, 17, 15)] +
            [(n, 14) for n in (12, 10, 3, 4, 5)] + [(n, 13) for n in (11, 9, 0, 1, 2)])
TABLE = [(n,) + BACKDROP.get(n, SIZES.get(n, (8, 8)) + (2,)) + ((),) for n in range(57) if n not in SAME] + \
        [(62, 19, 19, 1, ())] + [(n, 8, 8, 2, ()) for n in range(63, 83)]   # 62 = ball (19x19 lens)
SHEETS = {10: INTRO, 11: TABLE}
SHEET_COUNT = 13   # headerShorts 47..59 first frame of g0..g12, 60 = end

# ---- sounds (file s): silent 8 kHz wav, type 3 ------------------------------------------------
SILENT = b'RIFF' + struct.pack('<I', 38) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
    + b'data' + struct.pack('<I', 2) + b'\x80\x80'
SOUND_GROUPS = [(0, 35), (35, 3)]   # (first, count): 0 = play (loadSoundGroup(0)), 1 = at start
UNPLAYED = {1, 11}
def sound_slot(j): return 7 + j - 35 if j >= 35 else j % 7   # players[10]: 0-6 play, 7-9 start

# ---- b0 ---------------------------------------------------------------------------------------
MULTITAP = [' 0', ".,?!'-&+()@/:_1", 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
SEG = [0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F, 0]  # bit 0 = a .. bit 6 = g
DIGIT_BASE = 170   # assumed entries of ranges 20/21/22: 170-176, 177-183, 184-190, first cell = g
def seg(d, s): return DIGIT_BASE + 7 * d + 6 - 'abcdefg'.index(s) - 163  # refreshSlots lights 163+id
RING = [seg(0, 'a'), seg(1, 'a'), seg(2, 'a'), seg(2, 'b'), seg(2, 'c'),
        seg(2, 'd'), seg(1, 'd'), seg(0, 'd'), seg(0, 'e'), seg(0, 'f')]

def part(xs): return [len(xs)] + xs

# ---- the pinball table (data/TABLE.md): groups of segments in ball-centre px ------------------
# A segment is solid on its right-hand side (screen coordinates, y down): a wall heading east stops
# a ball coming from the south. Obstacles run round with the obstacle on the left, the outer wall
# with the field on the right. Triggers (no 0x40/0x80) fire for a ball crossing from that side.
SOLID, KICK = 0x41, 0xC1
LAYER = {1: 1, 24: 1, 23: 2, 35: 2, 25: 3, 26: 3}          # group -> layer (others 0)
def mirror(pts): return [(236 - x, y) for x, y in pts[::-1]]  # left <-> right half of the field
def trig(x0, x1, y, up=False): return [(x0, y), (x1, y)] if up else [(x1, y), (x0, y)]
def flipper(p, a, ln, hp, ht, right):
    d = (math.cos(math.radians(a)), math.sin(math.radians(a)))
    n = (d[1], -d[0])                                        # up side of the flipper
    t = (p[0] + d[0] * ln, p[1] + d[1] * ln)
    q = [(p[0] - n[0] * hp, p[1] - n[1] * hp), (t[0] - n[0] * ht, t[1] - n[1] * ht),
         (t[0] + n[0] * ht, t[1] + n[1] * ht), (p[0] + n[0] * hp, p[1] + n[1] * hp)]
    q = [(round(x), round(y)) for x, y in q]
    return mirror(q) if right else q                         # bottom edge first, top edge third
LEFT_GUIDE = [(24, 294), (24, 446), (56, 446), (75, 391), (46, 360), (46, 294), (35, 282)]
LEFT_SLING = [(60, 300), (60, 350), (84, 370)]
def diamond(x, y, r): return [(x, y - r), (x - r, y), (x, y + r), (x + r, y)]
def square(x, y, r): return [(x - r, y - r), (x - r, y + r), (x + r, y + r), (x + r, y - r)]
TOP = [(10, 64), (40, 10), (216, 10)]                        # top wall, shared by layers 0-3
FLIP = [((62, 396), 30, -25, 46, 12, 9, 0), ((72, 214), 28, -22, 32, 11, 8, 0),
        ((62, 396), 30, -25, 46, 12, 9, 1), ((72, 214), 28, -22, 32, 11, 8, 1)]  # units 0-3
BUMPERS = [(3, 92, 118), (4, 140, 120), (5, 120, 156)]      # handleStage 9, 10, 11
MID = [(2, 1), (6, 4), (2, 9), (28, 1), (27, 2), (27, 1), (2, 10)]  # ramp entries at y 250

def table_groups():
    """Segments of the 37 groups: [(x0, y0, x1, y1, flags, tag)] in px."""
    G = [[] for _ in range(37)]
    def poly(g, pts, fl=SOLID, tag=0, closed=True, tags=None):
        pts = pts + pts[:1] if closed else pts
        for i in range(len(pts) - 1):
            G[g].append(pts[i] + pts[i + 1] + (fl, tags[i] if tags else tag))
    # layer 0 walls (group 19): outer wall, launch lane, lane separator, guides, slingshot backs
    poly(19, [(10, 446)] + TOP + [(250, 44), (250, 470), (236, 470), (236, 104), (231, 96),
                                   (226, 104), (226, 446)], closed=False)
    poly(30, LEFT_GUIDE); poly(30, mirror(LEFT_GUIDE))
    poly(31, LEFT_SLING, tags=[0, 0, 1]); G[31][2] = G[31][2][:4] + (KICK | 0x30, 1)
    poly(32, mirror(LEFT_SLING), tags=[1, 0, 0]); G[32][0] = G[32][0][:4] + (KICK | 0x30, 1)
    for u, (p, rest, up, ln, hp, ht, right) in enumerate(FLIP):       # groups 7..14
        poly(7 + 2 * u, flipper(p, rest, ln, hp, ht, right), tags=[0, 0, 0, 0])
        poly(8 + 2 * u, flipper(p, up, ln, hp, ht, right), tags=[0, 0, 0, 0])
        g0, g1 = G[7 + 2 * u], G[8 + 2 * u]
        e0, e1 = (2, 0) if right else (0, 2)                 # rest: bottom edge, raised: top edge
        g0[e0] = g0[e0][:5] + (1,); g1[e1] = g1[e1][:5] + (2,)
    for g, x, y in BUMPERS: poly(g, diamond(x, y, 16), KICK | 0x20)
    # drain, launch lane exit (layer 2), kickbacks and outlane rollovers
    poly(2, trig(0, 232, 452), 1, 4, closed=False)
    poly(2, trig(236, 250, 72, up=True), 1, 11, closed=False)
    for g, (x0, x1), ev in ((0, (10, 24), 2), (1, (212, 226), 1)):
        for tag, fl in ((3, 1), (1, KICK | 0x7e), (2, 1)):
            poly(g, trig(x0, x1, 430), fl, tag, closed=False)
        poly(22, trig(x0, x1, 330), 1, ev, closed=False)
    # ramp entries across the middle, crossed going up
    for i, (g, ev) in enumerate(MID):
        poly(g, trig(64 + 15 * i, 79 + 15 * i, 250, up=True), 1, ev, closed=False)
    # top lanes (group 15), holes (17), orbit (20), spinner (34), booster (16), push (33),
    # sparks (29), lock lanes (6: 5..7, 3), right lock lane (2: 6)
    for i, x in enumerate((98, 128, 158)): poly(15, trig(x - 10, x + 10, 80), 1, i + 1, closed=False)
    poly(17, square(47, 204, 5), 1, 1); poly(17, square(92, 145, 5), 1, 2)
    poly(20, trig(10, 40, 100, up=True), 1, 4, closed=False); poly(20, trig(10, 40, 100), 1, 3, closed=False)
    poly(20, trig(196, 226, 100, up=True), 1, 1, closed=False); poly(20, trig(196, 226, 100), 1, 2, closed=False)
    poly(34, trig(10, 40, 140, up=True), 1, 1, closed=False); poly(34, trig(10, 40, 140), 1, 2, closed=False)
    poly(16, trig(100, 136, 320), 1, 1, closed=False)
    poly(33, trig(180, 226, 200), 1, 1, closed=False)
    poly(29, trig(100, 136, 60, up=True), 1, 3, closed=False); poly(29, trig(100, 136, 300), 1, 4, closed=False)
    poly(29, trig(10, 40, 120), 1, 5, closed=False)
    for i, ev in enumerate((5, 6, 7)): poly(6, trig(60 + 14 * i, 74 + 14 * i, 40), 1, ev, closed=False)
    poly(6, trig(46, 60, 290), 1, 3, closed=False); poly(2, trig(176, 190, 290), 1, 6, closed=False)
    # targets: 18 (ranges 7, 8) and 36 (drop targets 81-83), solid, just inside the walls
    poly(18, [(11, 250), (11, 200)], SOLID, 2, closed=False)
    poly(18, [(225, 190), (225, 215)], SOLID, 1, closed=False)
    for i in range(3): poly(36, [(225, 110 + 25 * i), (225, 130 + 25 * i)], SOLID, i + 1, closed=False)
    # layer 1 (group 24): walls, a funnel to the left inlane, exits 2 (shot 0) and 1 (shot 1)
    poly(24, [(10, 240)] + TOP + [(226, 20), (226, 240)], closed=False)
    poly(24, [(46, 262), (10, 220)], closed=False); poly(24, [(226, 190), (60, 262)], closed=False)
    poly(24, trig(46, 53, 270), 1, 2, closed=False); poly(24, trig(53, 60, 270), 1, 1, closed=False)
    # layer 3 (groups 25, 26): walls, a W to both inlanes, exits 25:2/1 (shots 4, 5), 26:2/1 (7, 8)
    poly(25, [(10, 240)] + TOP + [(226, 20), (226, 240)], closed=False)
    poly(25, [(46, 262), (10, 220)], closed=False); poly(25, [(226, 220), (190, 262)], closed=False)
    poly(26, [(176, 262), (118, 215), (60, 262)], closed=False)
    poly(25, trig(46, 53, 270), 1, 2, closed=False); poly(26, trig(53, 60, 270), 1, 2, closed=False)
    poly(25, trig(176, 183, 270), 1, 1, closed=False); poly(26, trig(183, 190, 270), 1, 1, closed=False)
    # layer 2 (groups 23, 35): a stop at x 90, the top wall and a shelf over the lane; lock (35:1), unhide (35:2), exit (23:1)
    poly(23, [(90, 74), (90, 10), (216, 10), (250, 44), (250, 64), (252, 62), (170, 40)], closed=False)
    poly(35, trig(10, 170, 46), 1, 1, closed=False); poly(35, trig(10, 170, 50), 1, 2, closed=False)
    poly(23, trig(10, 170, 54), 1, 1, closed=False)
    # layer 2 below (a ball sent up by 2:10 that falls back): 23:2 back to layer 0
    poly(23, trig(64, 172, 300), 1, 2, closed=False)
    poly(23, [(64, 292), (10, 250)], closed=False); poly(23, [(226, 250), (172, 292)], closed=False)
    return G

# sprite entries: id -> (sprite, x, y); lit at start: LIT. Fixed ids: see TABLE.md
def table_entries():
    E = {}
    for i, s in enumerate((22, 20, 18, 16, 14, 12, 10, 3, 4, 5)):      # 0-9: the background
        E[i] = (s, 128 * (i % 2), 116 * (i // 2) if i < 4 else 232 + 78 * ((i - 4) // 2))
    E[10] = (6, 234, 424)                                             # plunger
    for u, (p, rest, up, ln, hp, ht, right) in enumerate(FLIP):       # 21-28: flippers rest/raised
        x = 236 - p[0] - ln if right else p[0]
        E[21 + 2 * u] = (7, x, p[1] - 4 + ln // 4); E[22 + 2 * u] = (8, x, p[1] - 4 - ln // 5)
    for r in range(3):                                                # ranges 24-29: lane rows
        for row in range(4):
            E[30 + 4 * r + row] = (23, 236 + 5 * r, 380 - 50 * row)
            E[42 + 4 * r + row] = (23, 11 + 4 * r, 300 + 40 * row)
    for g, x, y in BUMPERS: E[199 + g] = (24, x - 7, y - 7)          # 202-204 bumper caps
    free = [i for i in range(221) if i not in E]
    for n, i in enumerate(free):                                      # lights: a grid in the field
        E[i] = (25 + n % 30, 64 + (n % 14) * 8, 280 + (n // 14) * 10)
    return E
LIT = set(range(11)) | {21, 23, 25, 27, 202, 203, 204}
RANGES = [(125, 127), (131, 135), (128, 130), (84, 86), (87, 89), (102, 105), (114, 118), (66, 68),
          (69, 71), (54, 58), (59, 63), (72, 76), (111, 113), (90, 92), (93, 95), (96, 98),
          (99, 101), (136, 139), (140, 143), (191, 197), (170, 176), (177, 183), (184, 190),
          (81, 83), (30, 33), (34, 37), (38, 41), (42, 45), (46, 49), (50, 53), (198, 200), (77, 80)]

def table_block():
    """b0 at 2787: the pinball table, 5292 bytes = 2646 shorts (data/TABLE.md part A)."""
    E = table_entries()
    body = [0, 221] + sum(([E[e][0], E[e][1], E[e][2], 0, int(e in LIT)] for e in range(221)), [])
    verts, segs, counts = [], [], []
    def vid(x, y):
        v = (round(x * 16), round(y * 16))
        if v not in verts: verts.append(v)
        return verts.index(v)
    for g in table_groups():
        counts.append(len(g))
        for x0, y0, x1, y1, fl, tag in g:
            dx, dy = x1 - x0, y1 - y0; ln = (dx * dx + dy * dy) ** 0.5
            segs += [vid(x0, y0), vid(x1, y1), round(-dy / ln * 16384), round(dx / ln * 16384), tag << 8 | fl]
    sh = (part(body) + part([0, 0]) + part(sum(map(list, RANGES), [])) + part(sum(map(list, verts), []))
          + part([LAYER.get(g, 0) for g in range(37)]) + part(counts) + part(segs))
    assert len(sh) <= 2646, len(sh)
    sh += [0] * (2646 - len(sh))
    return struct.pack('>2646h', *sh)

def tables_from_8178():
    """b0 from 8178: loadSpriteTables and anything appended later (data/TABLE.md part B)."""
    P = 25
    unit = [4, 9]
    for u, (p, rest, up, ln, hp, ht, right) in enumerate(FLIP):       # units 0, 1 left; 2, 3 right
        unit += [236 - p[0] if right else p[0], p[1], 7 + 2 * u, 8 + 2 * u, 21 + 2 * u, 22 + 2 * u, 1, 2,
                 FLIP_STRENGTH]
    angle = sum(([round(math.tan(math.radians(a)) * t), -t] for a, t in zip(FLIP_AIM, (40, 50, 60, 70, 80, 90, 100, 110))), [])  # radial, tangential
    pats = sum(([150 << 6 | 2, 2] for p in range(P)), []); pats[48:50] = [100 << 6 | 1, 1]  # 24: on
    return (bytes([P, 2]) + struct.pack('>38i', *unit) + struct.pack('16b', *angle)
            + bytes([2, 2, 0, 1, 2, 3]) + bytes([2, 2, 0, 1, 2, 3])
            + struct.pack('>%di' % (2 * P), *pats) + bytes([10, 11]))
FLIP_STRENGTH = 1000
FLIP_AIM = (70, 65, 55, 30, 12, 5, 0, 0)   # degrees the kick turns towards the middle, pivot .. tip

def b0_blocks():
    combos = [-2, 0, 1, 0, -1, 5000, -2, 1, 0, 1, -1, 5000, -2, 2, 3, 2, -1, 2500]  # shot ids, bonus
    return [
        (0, ''.join(MULTITAP).encode('ascii')),                                     # 51
        (51, bytes([sum(len(m) for m in MULTITAP[:d]) for d in range(11)])),        # 11
        (2787, table_block()),
        (8095, struct.pack('>18h', *combos)),                                       # 36
        (8131, bytes(SEG)),                                                         # 11
        (8142, bytes(RING)),                                                        # 10 idle
        (8152, bytes(RING + [seg(d, 'g') for d in (0, 1, 2, 2, 1, 0)])),            # 16 picking
        (8168, bytes(RING[::-1])),                                                  # 10 modes 1, 3
        (8178, tables_from_8178()),
    ]

# ---- writers ----------------------------------------------------------------------------------
def utf(s):  # DataOutputStream.writeUTF
    b = b''.join(bytes([ord(c)]) if 0 < ord(c) < 0x80 else
                 bytes([0xC0 | ord(c) >> 6, 0x80 | ord(c) & 63]) if ord(c) < 0x800 else
                 bytes([0xE0 | ord(c) >> 12, 0x80 | ord(c) >> 6 & 63, 0x80 | ord(c) & 63]) for c in s)
    return struct.pack('>H', len(b)) + b

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def main():
    os.makedirs(OUT, exist_ok=True)
    types, fo, ct = [0] * 38, [0] * 457, [0] * 119
    for at, keys in KEY_SETS:
        fo[at:at + len(keys)] = [k(c) for c in keys]

    l = b''
    for g in range(5):
        ct[g] = len(l)
        l += b''.join(utf(S.get(n, '')) for n in range(GROUPS[g], GROUPS[g + 1]))
    fo[41:47] = GROUPS

    frame, sprite_frame = 0, {}
    for n in range(SHEET_COUNT):
        fo[47 + n] = frame
        g = b''
        for sid, w, h, colour, trans in SHEETS.get(n, []):
            sprite_frame[sid] = frame
            g += struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + bytes([len(trans)] + list(trans))
            frame += 1 + len(trans)
        if g:
            write('g%d' % n, g)
    fo[47 + SHEET_COUNT] = frame
    for sid in SAME:
        sprite_frame[sid] = sprite_frame[SAME[sid]]
    assert frame < 93 and sorted(sprite_frame) == list(range(83))
    for sid, f in sprite_frame.items():
        fo[61 + sid] = f
    write('p', bytes([1, len(PALETTE)]) + struct.pack('>%dH' % (len(PALETTE) - 1), *PALETTE[1:]))

    s = b''
    for g, (first, count) in enumerate(SOUND_GROUPS):
        fo[144 + g], fo[146 + g] = count, first
        for j in range(first, first + count):
            ct[5 + j] = len(s)
            if j not in UNPLAYED:   # 1 ms long; all clips alike, as the loader skips a filled slot
                types[j], fo[148 + j], ct[43 + j], ct[81 + j] = 3, sound_slot(j), 1, len(SILENT)
                s += SILENT

    at = 186
    for m in range(24):
        if m in MENUS:
            fo[305 + m] = at - 186
            fo[at:at + len(MENUS[m])] = MENUS[m]
            at += len(MENUS[m])
    assert at <= 305
    for m in range(24):
        if m not in MENUS:
            fo[305 + m] = fo[305 + 14]
    for n in range(32):
        fo[329 + 4 * n:333 + 4 * n] = ITEMS.get(n, UNUSED_ITEM)

    write('i', bytes(types) + struct.pack('>457h', *fo) + struct.pack('>119i', *ct))
    write('l', l)
    write('s', s)
    b0 = bytearray()
    for at, data in b0_blocks():
        assert at >= len(b0), 'b0 block at %d overlaps' % at
        b0 += bytes(at - len(b0)) + data
    write('b0', bytes(b0))

if __name__ == '__main__':
    main()
