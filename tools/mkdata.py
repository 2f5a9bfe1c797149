#!/usr/bin/env python3
"""Writes the game data under src/main/resources from the readable tables below.
Run from anywhere: python3 tools/mkdata.py (stdlib only). Each format is the one its reader reads: Player.readFrom,
AiScript.load, Item.load, Quest.readFrom, TalentCell.load, MapEvent.load, Model.read, Game.loadMap, MathUtil.readEntries."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- binary helpers (big-endian, like DataOutputStream) ----
def B(*v): return struct.pack('>%db' % len(v), *v)
def S(*v): return struct.pack('>%dh' % len(v), *v)
def I(*v): return struct.pack('>%di' % len(v), *v)

def U(s):
    """writeUTF: Java modified UTF-8 (NUL as two bytes) behind an unsigned short length."""
    out = bytearray()
    for c in s:
        o = ord(c)
        if 0 < o < 0x80: out.append(o)
        elif o < 0x800: out += bytes((0xC0 | o >> 6, 0x80 | o & 63))
        else: out += bytes((0xE0 | o >> 12, 0x80 | o >> 6 & 63, 0x80 | o & 63))
    return struct.pack('>H', len(out)) + bytes(out)

def strs(lst): return S(len(lst)) + b''.join(U(s) for s in lst)          # short count; count x UTF
def table(rows): return S(len(rows)) + b''.join(B(len(r)) + b''.join(U(str(c)) for c in r) for r in rows)
def archive(d): return S(len(d)) + b''.join(U(k) + I(len(v)) + v for k, v in d.items())
def pad(n): return '%03d' % n

def put(path, data):
    p = os.path.join(OUT, path.lstrip('/').replace('\\', '/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f: f.write(data)

# ---- placeholder art and sound ----
def png(w, h, rgb, rows=None):
    """One-colour w x h PNG; or, with rows (lists of colours), a sheet of 16x16 one-colour cells."""
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    lines = [b''.join(bytes(c) * 16 for c in r) for r in rows for _ in range(16)] if rows else [bytes(rgb) * w] * h
    if rows: w, h = 16 * len(rows[0]), 16 * len(rows)
    raw = b''.join(b'\0' + l for l in lines)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def wav():  # 8 kHz 8-bit mono, 100 samples of silence
    d = b'\x80' * 100
    return b'RIFF' + struct.pack('<I', 36 + len(d)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
        + b'data' + struct.pack('<I', len(d)) + d

def mid():  # format 0, one track holding only end-of-track after a quarter note of silence
    trk = b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(trk)) + trk

COL = dict(hero=(40, 90, 230), npc=(40, 190, 60), enemy=(220, 40, 40), chest=(200, 150, 30), free=(120, 170, 90),
           wall=(90, 90, 90), icon=(230, 210, 60), face=(240, 160, 200), effect=(250, 250, 250), ui=(60, 60, 120),
           logo=(120, 60, 60))

# ---- string table /data/strings.dat: index -> text (missing indexes are "") ----
STR = {
    6: '演示版 1.0\n方向键移动，5键确认、攻击和对话，左软键菜单。',
    8: '经验加成已达上限', 9: '等级已达上限',
    10: '当前等级', 11: '级，本项已购买', 12: '次。', 110: '确认后将发送短信。',
    13: '购买', 14: '出售', 16: ']', 18: ']，是否立即锻造？', 23: '有未分配的经脉点数，请到菜单中配置。',
    24: 'lvup', 25: ']，是否立即使用变身卡？', 26: '商店里没有货物。', 28: '金钱不足，',
    29: '没有可以出售的物品。', 30: '正在装备的物品不能出售。', 31: '[最多', 32: '数量不能为0。',
    37: '#equip', 38: '#goto', 39: '#quest', 40: '#home', 41: '#back', 42: '#abandon',
    45: '确定要放弃当前任务吗？', 46: '背包', 47: '任务', 49: '声音', 50: '主菜单', 51: '帮助',
    52: '经验加成已达上限，不能再购买。', 53: '等级已达40级，不能再购买。',
    54: '成功出售', 55: '件', 57: '任务还没有完成，请继续努力。', 58: '你正在进行任务[', 59: ']，请先完成它。',
    60: '内力不足！', 62: 'sms://', 63: '#stone', 64: '内力+', 69: '生命+',
    67: '方向键：移动\n5键：攻击、对话、调查\n左软键：游戏菜单\n右软键：商城\n*键、#键：生命药、内力药\n1、3键：技能\n7键：随身商店\n9键：投掷飞镖\n0键：当前任务',
    68: 'com.sun.kvem.midp.MIDP,com.nokia.phone.ri.Emulator',
    74: '宝箱', 75: '游戏暂停，按任意键继续', 76: '背包里有更好的装备，快换上吧。', 77: '生命危险，请使用生命药！',
    101: '金钱+', 103: '此处已无事可做。', 104: '是否立即前往任务地点？', 105: '现在还不能前往。',
    107: '已经是最高级了。', 108: '没有可以锻造的物品。', 109: '经验+', 111: '获得金钱：',
    112: '使用成功', 113: '使用失败', 114: '等级不足，无法装备。', 116: '已满', 117: '该物品不能直接使用。',
    118: '背包中[', 119: ']已达上限', 120: '获得[', 122: '生命', 123: '内力',
    126: '新游戏', 127: '继续游戏', 128: '关于', 129: '退出',
    132: '音乐-', 133: '音乐+', 136: '音效-', 137: '音效+', 138: '震动：开', 139: '震动：关',
    140: '/data/mapdata.dat', 141: '/data/menu.dat', 142: '/data/help.dat', 143: '/data/hint.dat',
    144: '/data/itemdesc.dat', 145: '/map/', 146: '.map', 147: '/data/category.dat', 148: '000',
    149: 'hero', 150: '/data/shop.dat', 151: 'box', 152: 'hit', 153: 'crit', 154: '/data/img.pak',
    155: '/data/quest.dat', 156: '/data/models.pak', 157: '/i/icons.png', 158: '/data/item.dat', 159: 'Miss',
    160: '/data/names.dat', 161: '.png', 162: '/i/digits.png',
    173: '/data/preview.pak', 174: 'pv', 177: '/data/tiles.pak', 179: '/sound/menu.mid',
    182: 'face', 183: '/data/face.pak', 184: '/data/ai.dat', 187: '经脉', 188: '变身',
    189: '已修炼到最高层。', 190: '经脉点数不足', 191: '，无法修炼。', 194: '/data/npc.pak',
    197: '你的等级偏低，', 198: '请小心行事', 199: '/data/event.pak', 200: '/data/talent.dat',
    201: '级开放]', 202: '已有存档，是否覆盖并开始新游戏？', 203: '尚未开启！', 204: '：尚未获得这张变身卡。',
    207: '随身商店', 208: '快捷栏没有物品了。', 209: '经验+', 210: 'v1.0', 214: '任务完成！获得：\n',
    215: '该物品不能出售。', 216: 'BUY', 217: '10000',
    220: '#stones', 221: '#money', 222: '#vip', 223: '#shop', 224: '#usestone', 225: '#talent', 226: '#sms', 227: '#recraft',
}
STRINGS = [STR.get(i, '') for i in range(228)]
S_ = STRINGS.__getitem__

# ---- String[][] / String[] / byte[][] tables ----
MAPDATA = [[S_(149), '000'], [S_(151), '4'], [S_(152), '5'], [S_(153), '6'], [S_(24), '7'], ['cgid', '8'], ['boxid', '20']]
MENU = [  # item sold (rows 5, 6, 9), button label, offer text, SMS count, reward amount (levels, items, money/100)
    [0, '解锁', '开启全部任务', 1, 0], [0, '复活', '原地满血复活', 1, 0], [0, '经验', '倍经验', 1, 0],
    [0, '升一级', '立即提升1级', 1, 1], [0, '升五级', '立即提升5级', 2, 5], [9, '金创药', '获得10个金创药', 1, 10],
    [10, '回气丹', '获得10个回气丹', 1, 10], [0, '金钱', '获得5000金钱', 1, 50], [0, '变身卡', '获得一张变身卡', 1, 0],
    [98, '传送石', '获得10个传送石', 1, 10]]
HELP = [['提示', '多和村里的人说话，会有收获。'], ['提示', '打开宝箱前先清理附近的山贼。']]
HINTS = ['小镇', '城外']                        # teleporter labels; row i opens at level 8i
ITEMDESCS = ['004&240,136', '005&40,136']       # their targets: map&x,y in pixels
CATEGORIES = ['杂物', '衣服', '头盔', '鞋子', '腰带', '饰品', '剑', '刀', '枪', '生命药', '内力药',
              '任务物品', '传送', '材料', '变身卡', '暗器', '图纸']
NAMES = {0: '少侠', 1: '村长', 2: '商人', 3: '车夫', 10: '山贼', 20: '宝箱'}   # unitNames: NPC name by NPC id
SHOP = [[9, 5], [10, 5], [74, 10], [98, 3], [40, 5]]   # shopStock: portable shop {itemId, count}

# ---- AI scripts (AiScript.load): title, cycle, mode (0 priority, 1 loop, 2 once), steps ----
# cycle: frames between a priority script's choices (the bandits' 20 leaves a new hero time to hit back or walk away)
# step: (type, col1 = priority / 1-based prerequisite, p2, p3, unit conditions, hero conditions); cond = (stat, op, value)
AI = [
    ('待机', 5, 0, [(3, 0, 20, 0, [], [])]),
    ('山贼', 20, 0, [(0, 0, 0, 0, [], []), (2, 1, -1, -1, [(11, 0, 96)], []), (4, 2, 0, 60, [(11, 0, 24), (20, 0, 16)], [])]),
    ('走到路口', 5, 2, [(2, 0, 18, 12, [], []), (3, 1, 20, 0, [], [])]),
]
def ai_rec(title, cycle, mode, steps):
    out = B(1) + U(title) + B(cycle, mode, 0, len(steps))
    for t, c, p2, p3, uc, hc in steps:
        out += S(t, c, p2, p3) + B(len(uc)) + b''.join(S(*x) for x in uc) + B(len(hc)) + b''.join(S(*x) for x in hc)
    return out

# ---- character records NNN.npc (Player.readFrom): 36 stats; stat 22 = (itemId, count) pairs ----
NPC_DEF = {1: 32, 4: 1, 5: -1, 13: -1, 23: 1, 24: -99, 29: [1, 1, 1]}
GOODS = [(9, 20), (10, 20), (74, 10), (98, 5), (1, 1), (2, 1), (3, 1), (4, 1), (5, 1), (6, 1), (8, 1), (13, 1), (16, 1),
         (40, 10)]
NPCS = {  # id: (ai, name, talk text with '|' pages, stats)
    0: (0, NAMES[0], '', {4: 3, 5: 0, 9: 4, 25: 25, 26: 8, 29: [1, 1, 1, 0, 0, 0, 0], 33: 100, 34: 1}),
    1: (0, NAMES[1], '最近山贼闹得厉害。|你能去城外帮帮我们吗？', {5: 1, 12: 6, 30: 1, 34: 2}),
    2: (0, NAMES[2], '客官，要买点什么？', {5: 2, 30: 2, 34: 2, 22: GOODS}),
    3: (0, NAMES[3], '坐我的车，去哪儿都快。', {5: 3, 30: 7, 34: 2}),
    10: (1, NAMES[10], '此路是我开！', {9: 2, 11: 48, 20: 16, 16: 20, 17: 1, 19: 1, 24: 200, 34: 3, 29: [0, 0, 0],
                                        22: [(111, 1), (9, 1), (11, 1), (80, 1), (16, 1), (40, 1)]}),
    20: (0, NAMES[20], '', {1: 27, 30: 4, 34: 4}),
}
def npc_rec(nid, ai, name, desc, stats):
    st = dict(NPC_DEF); st.update(stats); st[0] = nid           # stat 0 is the record number
    out = S(ai) + U(name) + U(desc) + B(36)
    for i in range(36):
        v = st.get(i, 0)
        if i == 22: v = [x for p in (v or []) for x in p]
        elif not isinstance(v, list): v = [v]
        out += B(len(v)) + S(*v)
    return out

# ---- maps /map/NNN.map (Game.loadMap); grid '.' free, '#' blocked (collision layer 3); positions are tiles (col, row)
# special = town (top-down, no combat, quests); respawn = dead units come back; lv = NPC level range (both included)
TOWN = ['#' * 30] + ['#' + '..' + '#####' + '....' + '#####' + '.' * 12 + '#'] * 3 + ['#' + '.' * 28 + '#'] * 10 + ['#' * 30]
FIELD = ['#' * 30] + ['#' + '.' * 28 + '#'] * 3 + ['#' + '.' * 6 + '##' + '.' * 20 + '#'] * 2 \
    + ['#' + '.' * 28 + '#'] * 8 + ['#' * 30]
MAPS = {
    4: dict(name='小镇', grid=TOWN, special=1, screen=3, respawn=0, lv=(1, 1),
            music='/sound/town.mid', npcs=[(1, 20, 6), (2, 10, 6), (3, 5, 10)], movers=[(2, 24, 4)],
            events=[(1, 25, 8), (43, 20, 7), (2, 15, 10), (3, 22, 12), (6, 18, 12), (4, 8, 9), (5, 8, 11),
                    (7, 28, 2), (8, 4, 12)]),
    5: dict(name='城外', grid=FIELD, special=0, screen=3, respawn=1, lv=(1, 3),
            music='/sound/field.mid', npcs=[(10, 15, 5), (10, 18, 9), (10, 22, 6)], movers=[],
            events=[(9, 1, 2), (10, 10, 9), (11, 27, 12)]),
}

# ---- map events NNN.eve (MapEvent.load): id: (type, mode, speaker NPC, conditions, text, command, width/height in tiles) ----
EVENTS = {
    1: (6, 0, 1, [(0, 2, 0)], '少侠醒了？|村长正在找你，快去看看吧。', '-1', 1),
    43: (1, 0, 1, [], '先传你一套经脉心法。|以后升级得到点数，就在菜单里修炼。', '-1', 1),
    2: (1, 1, 1, [], '告示：城外山贼出没，行人小心。', '-1', 1),
    3: (2, 0, 0, [], '', '-1&2,-1', 1), 6: (3, 1, 0, [], '', '-1', 1),
    4: (9, 1, 0, [], '', '1', 1), 5: (9, 1, 0, [], '', '0', 1),
    7: (8, 1, 0, [], '1', '005&2,8', 1), 8: (10, 1, 0, [], '', '-1', 1),
    9: (11, 1, 0, [], '', '004&27,8', 1), 10: (4, 0, 0, [], '', '10', 1), 11: (7, 0, 0, [(14, 4, 1)], '', '-1', 1),
}

# ---- items /data/item.dat (Item.load); id == index, unlisted ids are harmless fillers ----
# id: (name, description, category, quality, level, price, maxStack, setId, nextId, effects, materials, requirements,
#      drop chance per mille by stage)
SET = 15   # items 2-6 form a set: wearing all five applies item 15's effects
ITEMS = {
    0: ('碎布', '没什么用的碎布。', 0, 0, 0, 1, 99, -1, -1, [], [], [], []),
    1: ('布衣', '普通的布衣。', 1, 0, 1, 40, 1, -1, -1, [(8, 6, 3)], [], [], []),
    2: ('布帽', '普通的布帽。', 2, 0, 1, 30, 1, SET, -1, [(8, 6, 2)], [], [], []),
    3: ('布鞋', '普通的布鞋。', 3, 0, 1, 30, 1, SET, -1, [(8, 6, 1)], [], [], []),
    4: ('布腰带', '普通的腰带。', 4, 0, 1, 30, 1, SET, -1, [(2, 6, 20)], [], [], []),
    5: ('铜戒指', '略增会心一击。', 5, 1, 1, 60, 1, SET, -1, [(7, 6, 2)], [], [], []),
    6: ('铁剑', '可以锻造成精钢剑。', 6, 0, 1, 100, 1, SET, 7, [(5, 6, 8)], [], [], []),
    7: ('精钢剑', '锋利的长剑。', 6, 1, 2, 300, 1, -1, -1, [(5, 6, 16)], [(111, 100), (40, 2)], [(23, 4, 2)], []),
    8: ('柴刀', '砍柴用的刀。', 7, 0, 1, 80, 1, -1, -1, [(5, 6, 10)], [], [], []),
    9: ('金创药', '恢复50点生命。', 9, 0, 1, 20, 20, -1, -1, [(31, 6, 50)], [], [], [500]),
    10: ('回气丹', '恢复30点内力。', 10, 0, 1, 20, 20, -1, -1, [(32, 6, 30)], [], [], []),
    11: ('山贼令牌', '山贼身上的令牌。', 11, 1, 1, 0, 5, -1, -1, [], [], [], [600]),
    12: ('回城符', '立即回到小镇。', 12, 1, 1, 30, 10, -1, -1, [(0, 8, 25), (0, 8, 8), (0, 8, 4)], [], [], []),
    13: ('长枪', '村里铁匠打的枪。', 8, 0, 1, 90, 1, -1, -1, [(5, 6, 9)], [], [], []),
    15: ('布衣套装', '集齐五件：生命+30。', 0, 2, 1, 0, 1, -1, -1, [(2, 6, 30)], [], [], []),
    16: ('剑谱', '记载青锋剑的锻造方法。', 16, 2, 1, 10, 1, -1, 17, [], [], [], [300]),
    17: ('青锋剑', '名匠打造的宝剑。', 6, 2, 3, 500, 1, -1, -1, [(5, 6, 25)], [(111, 120), (40, 3)], [(23, 4, 1)], []),
    32: ('旧布衫', '出门时穿的旧衣服。', 1, 0, 1, 10, 1, -1, -1, [(8, 6, 1)], [], [], []),
    40: ('铁矿石', '锻造用的材料。', 0, 0, 1, 15, 99, -1, -1, [], [], [], [500]),
    74: ('飞镖', '按9键投掷。', 15, 1, 1, 10, 99, -1, -1, [], [], [], []),
    80: ('山贼卡', '变身为山贼。', 14, 3, 1, 0, 1, -1, -1, [(34, 9, 3)], [], [], [300]),
    81: ('村长卡', '变身为村长。', 14, 3, 1, 0, 1, -1, -1, [(34, 9, 2)], [], [], []),
    98: ('传送石', '直接传送到任务地点。', 12, 2, 1, 50, 20, -1, -1, [(0, 8, 0), (0, 8, 0), (0, 8, -1)], [], [], []),
    111: ('金钱', '铜钱。', 0, 1, 0, 0, 0, -1, -1, [], [], [], [1000]),
}
FILLER = ('无', '', 0, 0, 0, 0, 1, -1, -1, [], [], [], [])
def item_rec(i, icon):
    n, d, cat, q, lv, price, stack, st, nxt, eff, mat, req, drop = ITEMS.get(i, FILLER)
    rows = lambda l: B(len(l)) + b''.join(S(*r) for r in l)
    return S(i) + U(n) + U(d) + B(cat, q) + S(icon, lv, price, stack) + B(st, nxt) + rows(eff) + rows(mat) + rows(req) \
        + B(len(drop)) + S(*drop)

# ---- quests /data/quest.dat (Quest.readFrom); quest i has stage i and leads to chapter i+1 ----
# (title, finisher's text, giver, finisher, type, target, goal, targetCode, acceptText, requirement, acceptItems, rewards,
#  handed-over item id/count, exp, money)
QUESTS = [
    ('剿灭山贼', '干得好！这些是你的奖励。', 1, 1, 0, 10, 3, '005&10,8', '城外的山贼越来越猖狂。|请你去消灭三个山贼。', '',
     [(98, 1)], [(80, 1), (9, 5), (111, 100)], 0, 0, 100, 50),
    ('山贼令牌', '果然是山贼的令牌。', 1, 1, 1, 11, 2, '005&10,8', '山贼身上带着令牌，|拿两块回来给我看看。', '-1',
     [], [(81, 1), (10, 3)], 11, 2, 150, 80),
    ('拜访商人', '村长让你来的？|这本剑谱送给你。', 1, 2, 3, 2, 1, '004&10,8', '去和商人打个招呼吧。', '',
     [], [(16, 1)], 0, 0, 50, 0),
    ('送矿石', '有了矿石就能打造兵器了。', 1, 1, 6, 40, 2, '004&10,8', '帮我弄两块铁矿石来，|商人那里就有卖。', '-1',
     [], [(12, 2), (111, 100)], 40, 2, 200, 100),
]
LOCKED = {3}   # quests that only the unlock purchase (menu row 0) opens; the others are free
def quest_rec(i, q):
    t, txt, giver, fin, typ, tgt, goal, code, acc, req, acc_items, rew, eq, eqn, exp, money = q
    pairs = lambda l: B(len(l)) + b''.join(B(*p) for p in l)
    return U(t) + U(txt) + B(0) + S(i) + B(1, int(i not in LOCKED)) + S(giver, fin) + B(typ) + S(tgt, goal) + U(code) + U(acc) + U('') \
        + U(req) + pairs(acc_items) + pairs(rew) + S(eq, eqn) + I(exp, money) + S(i + 1)

# ---- talent grid /data/talent.dat (TalentCell.load): 3 rows x 4 cols, k = row*4+col ----
# k: (name, owner prefix, description, stat-29 flag, values by level, requires [(cell, level)])
CELLS = {
    0: ('气海', '经脉·', '提升金属性。', 0, [1, 2, 3, 4], []),
    1: ('任脉', '经脉·', '经脉之本，村长传授。', -1, [0, 1], []),
    2: ('督脉', '经脉·', '提升木属性。', 1, [1, 2, 3], [(1, 1)]),
    3: ('冲脉', '经脉·', '提升水属性。', 2, [1, 2, 3], [(1, 1)]),
    8: ('烈火掌', '技能·', '1键释放的技能。', 3, [0, 1], [(1, 1)]),
    9: ('寒冰指', '技能·', '3键释放的技能。', 4, [0, 1], [(8, 1)]),
    10: ('烈火掌二重', '技能·', '烈火掌的进阶。', 5, [0, 1], [(8, 1)]),
    11: ('寒冰指二重', '技能·', '寒冰指的进阶。', 6, [0, 1], [(9, 1)]),
}
def talents():
    out = B(3, 4)
    for k in range(12):
        if k not in CELLS: out += B(-1); continue
        n, own, lab, flag, vals, req = CELLS[k]
        out += B(0, k) + U(n) + U(own) + U(lab) + B(flag, len(vals), *vals) + B(len(req)) + b''.join(B(*r) for r in req)
    return out

def map_file(m):
    g = m['grid']; rows, cols = len(g), len(g[0])
    ground = [2 if c == '#' else 1 for r in g for c in r]          # tile 1 = free set, tile 2 = wall set
    layers = [ground, [0] * (rows * cols), [0] * (rows * cols), [1 if c == '#' else 0 for r in g for c in r]]
    out = B(1, 1) + U(m['name']) + B(len(layers)) + S(rows, cols) + B(16, 16) + B(m['respawn'], m['special']) \
        + S(m['screen']) + S(2) + U('t_free.png') + U('t_wall.png')
    for l in layers: out += S(0) + B(-1) + S(*l)
    for key in ('npcs', 'movers', 'events'): out += S(len(m[key])) + b''.join(S(*p) for p in m[key])
    return out + U(m['music']) + B(*m['lv'])

def event_rec(i, e):
    typ, mode, npc, conds, text, cmd, size = e
    return S(i) + B(typ, mode) + S(size, size, npc, -1) + B(len(conds)) + b''.join(S(*c) for c in conds) + U(text) + U(cmd)

# ---- models NNN.mov (Model.read); one one-colour image each; unit models play all 17 actions in 4 facings ----
# id: (image colour, w, h, kind) kind: unit / fx (effect: one action per direction) / cg (cut scene shots)
MODELS = {0: ('hero', 16, 24, 'unit'), 1: ('hero', 16, 32, 'unit'), 2: ('npc', 16, 32, 'unit'), 3: ('enemy', 16, 32, 'unit'),
          4: ('chest', 20, 20, 'unit'), 5: ('effect', 16, 16, 'fx'), 6: ('effect', 24, 24, 'fx'), 7: ('effect', 32, 32, 'fx'),
          8: ('ui', 120, 80, 'cg')}
TICKS = {0: 4, 1: 4, 4: 6, 11: 8, 12: 8, 16: 8}   # the hurt reaction (11, 12) outlasts a swing, so a swing lands once
def model_rec(i, m):
    col, w, h, kind = m
    out = B(1) + U('m%03d.png' % i) + B(1) + S(0, 0, w, h)
    if kind == 'unit':
        acts = [(f * 17 + a, int(a < 2), int(f == 2), TICKS.get(a, 4)) for f in range(4) for a in range(17)]
    elif kind == 'fx':
        acts = [(0, 0, 0, 4), (1, 0, 1, 4)]
    else:
        acts = [(0, 0, 0, 20), (1, 0, 0, 20)]
    dy = -h if kind == 'unit' else -h // 2
    out += B(len(acts)) + b''.join(S(a) + B(loop, mir, 1) + S(0, -w // 2, dy) + B(t) for a, loop, mir, t in acts)
    return out + S(-6, -4, 12, 8) + S(-w // 2, -h, w, h) + S(-20, -h, 40, h) + S(0) + B(0) + S(0)

# ---- icons (strings[157]): 16x16 cells; 0-13 markers, 62-65 skills, 66/67 bar, item icon = 68 + category, money 85 ----
def icon_of(i): return 85 if i == 111 else 68 + ITEMS.get(i, (0,) * 3)[2]
def icon_col(k):
    if k < 14: return COL['icon']
    if 62 <= k < 68: return COL['ui']
    if k >= 68: c = k - 68; return ((c * 53) % 200 + 40, (c * 97) % 200 + 40, (c * 29) % 200 + 40)
    return (0, 0, 0)

def main():
    put('/data/strings.dat', strs(STRINGS))
    put(S_(140), table(MAPDATA)); put(S_(141), table(MENU)); put(S_(142), table(HELP))
    put(S_(143), strs(HINTS)); put(S_(144), strs(ITEMDESCS)); put(S_(147), strs(CATEGORIES)); put(S_(150), table(SHOP))
    put(S_(160), strs([NAMES.get(i, '') for i in range(max(NAMES) + 1)]))
    put(S_(184), S(len(AI)) + b''.join(ai_rec(*a) for a in AI))
    put(S_(194), archive({pad(i) + '.npc': npc_rec(i, *n) for i, n in NPCS.items()}))
    put(S_(158), S(112) + b''.join(item_rec(i, icon_of(i)) for i in range(112)))
    put(S_(155), S(len(QUESTS)) + b''.join(quest_rec(i, q) for i, q in enumerate(QUESTS)))
    put(S_(200), talents())
    put(S_(199), archive({pad(i) + '.eve': event_rec(i, e) for i, e in EVENTS.items()}))
    for i, m in MAPS.items(): put(S_(145) + pad(i) + S_(146), map_file(m))
    put(S_(177), archive({'t_free.png': png(16, 16, COL['free']), 't_wall.png': png(16, 16, COL['wall'])}))
    put(S_(156), archive({pad(i) + '.mov': model_rec(i, m) for i, m in MODELS.items()}))
    put(S_(154), archive({'m%03d.png' % i: png(m[1], m[2], COL[m[0]]) for i, m in MODELS.items()}))
    put(S_(183), archive({S_(182) + str(n[3].get(5, -1)) + S_(161): png(40, 40, COL['face']) for n in NPCS.values()
                          if n[3].get(5, -1) >= 0}))
    put(S_(173), archive({S_(174) + str(c) + S_(161): png(64, 64, COL['icon']) for c in (6, 7, 8)}))
    put(S_(162), png(60, 8, COL['effect']))
    put(S_(157), png(0, 0, None, [[icon_col(r * 16 + c) for c in range(16)] for r in range(8)]))
    for path, w, h, c in (('/i/confirm.png', 12, 12, 'ui'), ('/i/title.png', 240, 80, 'ui'), ('/i/sp.png', 160, 80, 'ui'),
                          ('/i/cp.png', 160, 80, 'logo')):
        put(path, png(w, h, COL[c]))
    put('/sound/attack.wav', wav())
    for name in ('menu', 'cg', 'town', 'field'): put('/sound/%s.mid' % name, mid())

if __name__ == '__main__':
    main()
