#!/usr/bin/env python3
"""Generate the game's resource files into src/main/resources (the committed outputs).

Rerun:  apt-get install -y unifont   (gives /usr/share/unifont/unifont.hex)
        python3 tools/gen_resources.py
Writes it d2 d3 st s1 s3 s4 m0 ne ns pf, then reads every output back the way GameCanvas and
ItemList read it (pack container, texts, tables at their fixed offsets, sprite layout, PicFont)
and exits 1 on any mismatch. Python 3 standard library only; the output is deterministic.
Formats: design notes resources.md sections 1-3 and itemlist.md sections 4-5.
"""
import os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
UNIFONT = '/usr/share/unifont/unifont.hex'
LITERALS = '按5键输入名字' + '第'   # Chinese literals in GameCanvas
G = 16                              # font cell height (unifont)

# ---------------------------------------------------------------- texts (resources.md section 2)
# "N text" sets text N; "N* a b c" sets N, N+1, ... from the space-separated words;
# "\n" in a text is a line break. Unlisted indices get the placeholder "-".
TEXT0 = r"""
1 确定
2 返回
3 选择
5 是
6 否
7 请按5键
9 载入中...
10 继续
11 电脑
12 玩家
13 VS
18* 开 关
20 小提示
23 确定吗？
26 操作
28 个冠军
29 年职业
32 资料
34 统计
36 用方向键或2、4、6、8键移动球员，接近来球时按5键击球。
37 击球时按住方向键，可以把球打向不同的方向。
38 发球时按5键把球抛起，再按5键击球。时机越准，发球越快。
39 左软键确认，右软键返回。比赛中按右软键可以暂停。
40* 王 李 张 刘 陈 杨 赵 黄 周 吴 徐 孙 胡 朱 高
55* 伟 强 磊 军 洋 勇 杰 涛 明 超 斌 鹏 飞 龙 浩
70 能力
71 五项能力决定球员的水平，比赛和训练都能提高能力。
72 发球\n正手\n反手\n截击\n速度
73 帮助
74 开始
75 规则
76 提示
77 先赢得规定局数和盘数的一方获胜。局数和盘数可在选项中设置。
78 体力会随比赛下降，\n记得安排休息周。\n多参加训练提升能力。\n排名越高，\n能参加的赛事越多。
79 每局先得四分者胜，\n平分后需连得两分。\n每盘先赢规定局数\n的一方赢得该盘。
80* 发球失误 双误 下网 出界 爱司球 制胜球 本局结束 本盘结束 你赢了！ 你输了！ 等级 得分 最高分 通过 失败
"""
TEXT1 = r"""
1 开启声音？
3 网球巡回赛
5* 快速比赛 锦标赛 职业生涯 表演赛 训练 选项 更多游戏 帮助 关于 退出
16 训练项目
17* 反手步法 正手截击 发球练习 网前练习 体能训练
23 训练难度
24* 入门 初级 中级 高级 专家
30 选择球员
31* 你的球员 搭档 对手
34 签表
35 按2键自动选择球员，按8键清除选择。
37 没有存档
38 排名
39 周
41* 中国 美国 英国 法国 德国 瑞典 瑞士 日本 巴西 韩国 荷兰
53* 林飞 马克 卡尔 伊万 陈风 雷恩 保罗 汉斯 安东 米洛 PLAYER
65* 底线重炮手 发球机器 网前高手 防守专家 全能选手 速度奇才 正手强攻 反手精准 红土专家 草地好手 新秀球员
77* 发球 正手 反手 截击 速度
83 比赛设置
85* 模式 难度 局数 盘数 场地
91* 单打 双打
94* 简单 普通 困难
98* 硬地 红土 草地
102 声音
103 振动
105* 开 关
107 你
109 排名
110 体力
111 周
112 获得积分
113 等级
116* 底线型 上网型 全能型
120* 上衣 肤色 发色 鞋子 短裤 护腕
127* 四分之一决赛 半决赛 决赛
131 你输了。再试一次？
132 恭喜夺冠！
134 很遗憾，你被淘汰了。
135 你赢下了这一轮！
137 体力不足时表现会下降，记得休息。
138 上网截击可以压缩对手的时间。
139 红土场地球速较慢，适合底线型球员。
140 草地场地球速很快，发球更有威力。
141 训练可以提高各项能力。
142 排名越高，能参加的赛事越多。
144* 城市公开赛 海滨杯 红土邀请赛 湖畔公开赛 山城挑战赛 北方公开赛 南方公开赛 冬季室内赛 星光杯 东部冠军赛 西部冠军赛 绿茵锦标赛 年终总决赛 训练周
159 赛季开幕的硬地赛事，新人积累积分的好机会。
160 海边的草地比赛，海风强劲，球速很快。
161 慢速的红土场，比拼耐心和体能。
162 湖边举行的硬地赛，观众热情。
163 山城的红土挑战赛，对手实力不俗。
164 北方的硬地公开赛，天气凉爽。
165 南方的草地赛事，发球好手的舞台。
166 室内硬地比赛，不受风雨影响。
167 高水平的红土大赛，积分丰厚。
168 东部地区的冠军赛，强手云集。
169 西部地区的红土冠军赛，回合漫长。
170 传统的草地锦标赛，荣誉至高。
171 只有排名最高的选手才能参加的年终决赛。
172 本周专心训练，提升各项能力。
173 赛季结束。重新开始赛季？
175 你的排名太低，不能参加这项赛事。
176 本周休息？体力+25
177 输入名字
178 创建球员
179 球员资料
180 新游戏
181 继续游戏
182 开始职业生涯，参加一整个赛季的比赛，争取排名第一！
183 选择一项赛事，连续获胜夺得冠军！
184 确认创建？
185 选择难度
186* 排名 大赛冠军 冠军 胜-负 制胜球 网前得分
192 网球巡回赛\n\n制作\n开发小组\n\n程序\n开发小组\n\n美术\n开发小组\n\n音乐\n开发小组\n\n感谢游玩
193 能力提升
194* 第一 第二 第三 第四 轮 轮
201 已完成
202 赛季日历
"""


def parse_texts(block, n):
    t = ['-'] * n
    for line in block.strip().splitlines():
        k, _, s = line.partition(' ')
        if k.endswith('*'):
            for i, w in enumerate(s.split()):
                t[int(k[:-1]) + i] = w
        else:
            t[int(k)] = s.replace('\\n', '\n')
    return t


# ---------------------------------------------------------------- little helpers
def u8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)
def u32(*v): return b''.join(struct.pack('<I', x & 0xFFFFFFFF) for x in v)


def pack(entries):
    """resources.md 1.1: u16 LE N = entries+1, N x u32 LE offsets (off[0]=0), then data."""
    offs, o = [0], 0
    for e in entries:
        o += len(e)
        offs.append(o)
    return u16(len(offs)) + u32(*offs) + b''.join(entries)


def load_unifont():
    if not os.path.exists(UNIFONT):
        sys.exit('missing %s: apt-get install -y unifont' % UNIFONT)
    d = {}
    for line in open(UNIFONT):
        c, h = line.strip().split(':')
        d[int(c, 16)] = h
    return d


def glyph(uf, ch):
    """Return (width, rows of 0/1 pixel lists) for a unifont char (8 or 16 wide, 16 rows)."""
    h = uf[ord(ch)]
    w = len(h) // 4
    return w, [[(int(h[r * w // 4:(r + 1) * w // 4], 16) >> (w - 1 - x)) & 1 for x in range(w)]
               for r in range(16)]


# ---------------------------------------------------------------- sprite entries (itemlist.md 5)
def sprite(img, modules, frames, anims, pals, font=None):
    """img = (w, h, enc, pixels); modules [(x,y,w,h)]; frames [[(m,dx,dy)]]; anims [[(f,ticks)]];
    pals [[argb]]; font = (space, spacing, lineSpacing, vBias, ink, shadow, [(char, frame)])."""
    w, h, enc, px = img
    b = u16(w, h) + u8(enc) + (bytes(px) if enc == 1 else b'')
    b += u16(len(modules)) + b''.join(u16(*m) for m in modules)
    b += u16(len(frames)) + b''.join(u8(len(f)) + b''.join(u16(m) + struct.pack('<hh', x, y)
                                                            for m, x, y in f) for f in frames)
    b += u16(len(anims)) + b''.join(u8(len(a)) + b''.join(u16(f) + u8(t) for f, t in a)
                                    for a in anims)
    nc = len(pals[0]) if pals else 0
    assert all(len(p) == nc for p in pals)
    b += u8(len(pals)) + u16(nc) + b''.join(u32(*p) for p in pals)
    if not font:
        return b + u16(0)
    sp, cs, ls, vb, ink, sh, cmap = font
    return b + u16(len(cmap)) + u8(sp) + struct.pack('<bb', cs, ls) + u8(vb, ink, sh) + \
        b''.join(u16(c, f) for c, f in sorted(cmap))


def flat(frames, pals, anims=None):
    """enc 2 placeholder sprite: frames are lists of rects (dx,dy,w,h), drawn in colour 1."""
    mods = sorted({(w, h) for f in frames for _, _, w, h in f})
    mi = {m: i for i, m in enumerate(mods)}
    fr = [[(mi[(w, h)], x, y) for x, y, w, h in f] for f in frames]
    if anims is None:
        anims = [[(i, 1)] for i in range(len(frames))]
    W = max([w for w, _ in mods] or [0]); H = max([h for _, h in mods] or [0])
    return sprite((W, H, 2, b''), [(0, 0, w, h) for w, h in mods], fr, anims, pals)


def pal2(*cols):   # one 2-colour palette per colour: [transparent, colour]
    return [[0, 0xFF000000 | c] for c in cols]


def box(x, y, w, h):   # outline of 1-px lines as rects
    return [(x, y, w, 1), (x, y + h - 1, w, 1), (x, y, 1, h), (x + w - 1, y, 1, h)]


def tri(x, y, d):      # small arrow: 3 stacked bars; d = 'u','d','l','r'
    bars = [(2, 2), (6, 2), (10, 2)]
    if d in 'ud':
        rs = [(x - bw // 2, y + 2 * i, bw, bh) for i, (bw, bh) in enumerate(bars)]
        return rs if d == 'u' else [(a, y + 4 - (b - y), c, e) for a, b, c, e in rs]
    rs = [(x + 2 * i, y - bw // 2, bh, bw) for i, (bw, bh) in enumerate(bars)]
    return rs if d == 'l' else [(x + 4 - (a - x), b, c, e) for a, b, c, e in rs]


def make_sprites(uf):
    S = {}
    # /it 0 intro: enc 1 image with a logo block, the "sound?" question and yes/no labels
    W, H = 120, 56
    px = [[0] * W for _ in range(H)]
    for y in range(40):
        for x in range(W):
            px[y][x] = 2

    def text(s, x0, y0, c):
        for ch in s:
            w, rows = glyph(uf, ch)
            for y in range(16):
                for x in range(w):
                    if rows[y][x]:
                        px[y0 + y][x0 + x] = c
            x0 += w
    text('网球', 44, 12, 1)
    text('开启声音？', 0, 40, 1)
    text('是', 80, 40, 3)
    text('否', 96, 40, 3)
    for y in range(8):
        for x in range(8):
            if (x - 3.5) ** 2 + (y - 3.5) ** 2 <= 14:
                px[40 + y][112 + x] = 3
    mods = [(0, 0, 120, 40), (0, 40, 80, 16), (80, 40, 16, 16), (96, 40, 16, 16), (112, 40, 8, 8)]
    frames = [[(0, -65, -40), (1, -45, 8)], [(2, -118, 0), (3, 102, 0)]]
    frames += [[(0, -60, -30), (4, -56 + 15 * k, 16)] for k in range(8)]
    S['it0'] = sprite((W, H, 1, bytes(v for r in px for v in r)), mods, frames,
                      [[(2 + k, 1) for k in range(8)]],
                      [[0, 0xFFFFFFFF, 0xFF2E8B57, 0xFFFFF000]])
    S['it1'] = flat([[(20, 40, 200, 60)]], pal2(0x2E8B57))              # title layer
    # /d2 4 background 240x320: frames 0 (title) and 1 (menu), palettes 0/1
    S['bg'] = flat([[(0, 0, 240, 320)]] * 2, pal2(0x235C2A, 0x1C2E4A))
    # /d2 5 font strip (ASCII 0x20..0x7E, 8x16 cells) and fonts 6..9 using it (enc 0)
    chars = [chr(c) for c in range(0x20, 0x7F)]
    strip = [[0] * (8 * len(chars)) for _ in range(G)]
    for i, ch in enumerate(chars):
        w, rows = glyph(uf, ch)
        assert w == 8
        for y in range(G):
            for x in range(8):
                strip[y][8 * i + x] = rows[y][x]
    S['strip'] = u16(8 * len(chars), G) + u8(1) + bytes(v for r in strip for v in r)
    fmods = [(8 * i, 0, 8, G) for i in range(len(chars))]
    ffr = [[(i, 0, 0)] for i in range(len(chars))]
    fmap = [(ord(c), i) for i, c in enumerate(chars)]
    S['font'] = sprite((0, 0, 0, b''), fmods, ffr, [], pal2(0xFFFFFF, 0xFFF000),
                       (8, 0, 0, 7, 1, 0, fmap))
    # /d2 7 name-entry font: rows 4..13 of the same cells, so five keyboard rows fit the panel
    S['font7'] = sprite((0, 0, 0, b''), [(x, 4, w, 10) for x, _, w, _ in fmods], ffr, [],
                        pal2(0xFFFFFF, 0xFFF000), (8, 0, 0, 7, 1, 0, fmap))
    # /d2 10 ball image shared by 11 and 12
    ball = [1 if (x - 3.5) ** 2 + (y - 3.5) ** 2 <= 14 else 0 for y in range(8) for x in range(8)]
    S['ballimg'] = u16(8, 8) + u8(1) + bytes(ball)
    S['ball'] = sprite((0, 0, 0, b''), [(0, 0, 8, 8)], [[(0, -4, -4)]], [[(0, 1)]],
                       pal2(0xDFFF4F, 0xB0C030))
    # /d2 13 iconAtlas: 0 title-bar icon, 4 marker, 5/6 arrows, 7 star, 8..11 event icons
    ic = [[(2, 3, 16, 16)], [], [], [], [(-3, -14, 6, 6), (-1, -8, 2, 4)],
          tri(0, 0, 'u'), tri(0, 0, 'd'), [(0, 0, 9, 9)],
          [(6, 6, 10, 10)], [(4, 4, 14, 14)], [(2, 2, 18, 18)], [(3, 3, 16, 3), (9, 6, 4, 13)]]
    S['icons'] = flat(ic, pal2(0xFFF000))
    # /d2 14 bigFont: 0-9 portraits, 11-21 flags, 22-29 keypad icons, 32/33 arrows (+34/35)
    bf = [[(-15, -15, 30, 30)] for _ in range(10)] + [[]] + [[(0, 0, 16, 11)]] * 11
    bf += [[(-6, -6, 12, 12)]] * 8 + [[], []] + [tri(-3, 0, 'l'), tri(-3, 0, 'r'),
                                                  tri(-5, 0, 'l'), tri(-1, 0, 'r')]
    an = [[(i, 1)] for i in range(32)] + [[(32, 4), (34, 4)], [(33, 4), (35, 4)]]
    S['big'] = flat(bf, pal2(0xE0E0E0, 0xFFF000), an)
    # /d2 15 UI skin: 0/1 list row normal/selected, 2/3 arrows, 4 header, 5 soft-key bar,
    # 86/89 loading tiles filled/empty
    ui = [box(0, 0, 230, 24), [(0, 0, 230, 24)], tri(0, 0, 'u'), tri(0, 0, 'd'),
          [(0, 0, 240, 22)], [(0, -20, 240, 20)]] + [[]] * 80 + \
         [[(0, 0, 30, 24)], [], [], box(0, 0, 30, 24)]
    S['ui'] = flat(ui, pal2(0xF57703), [[(0, 1), (1, 1)], [(2, 1)], [(3, 1)], [(4, 1)], [(5, 1)]])
    # /d3 0 court pictures: frame 9 = 125x65, palettes 0..2 = the three surfaces
    S['court'] = flat([[(0, 0, 125, 65)]] * 10, pal2(0x3B6EA8, 0xC0603A, 0x4C9A3A))
    # /st 0..4 trophies, origin bottom-centre, palettes gold/silver/bronze
    S['st'] = [flat([[(-10 - 2 * s, -36 - 2 * s, 20 + 4 * s, 16 + 2 * s), (-3, -20, 6, 12),
                      (-9 - s, -8, 18 + 2 * s, 8)]], pal2(0xFFD700, 0xC0C0C0, 0xCD7F32))
               for s in range(5)]

    # /s3 and /s4 character layers: a 24x48 figure whose parts use the palette slots that
    # fillPalette fills (skin 2, shorts 8, hair 13, shoes 21, wristband 25, shirt 27), cut into a
    # top module (rows 0..29) and a legs module (rows 30..47); origin at the bottom centre
    fig = [[0] * 24 for _ in range(48)]
    for v, x0, y0, x1, y1 in ((2, 8, 3, 16, 11), (13, 8, 0, 16, 3), (27, 5, 11, 19, 25),
                              (3, 2, 11, 5, 21), (3, 19, 11, 22, 21), (25, 2, 21, 5, 23),
                              (25, 19, 21, 22, 23), (8, 6, 25, 18, 34), (4, 7, 34, 11, 43),
                              (4, 13, 34, 17, 43), (21, 6, 43, 11, 48), (21, 13, 43, 18, 48)):
        for y in range(y0, y1):
            for x in range(x0, x1):
                fig[y][x] = v
    img = (24, 48, 1, bytes(v for r in fig for v in r))
    mods = [(0, 0, 24, 30), (0, 30, 24, 18)]
    poses = [[(0, -12, -44), (1, -12, -14)], [(0, -12, -43), (1, -12, -14)],
             [(0, -11, -44), (1, -13, -14)], [(0, -13, -43), (1, -12, -14)]]

    def pal32(shirt):   # 0 key colour, 1 shadow, then skin, shorts, hair, shoes, band, shirt
        r = [0x00FF00FF, 0x81000000] + [0xFFF1C27D] * 6 + [0xFF1E3A8A] * 5 + [0xFF2B1B0E] * 6
        return r + [0xFF404040] * 2 + [0xFFFFFFFF] * 4 + [0xFFE53935] * 2 + [0xFF000000 | shirt] * 5
    cards = [0xE04040, 0x4060E0, 0x40B040, 0xE0C040, 0xA040C0, 0x40C0C0, 0xE08030, 0x808080,
             0xC06080, 0x60A0E0]
    S['s3'] = sprite(img, mods, poses, [[(0, 4), (1, 4)], [(1, 4), (0, 4)], [(2, 4), (0, 4)],
                                        [(3, 4), (0, 4)]], [pal32(c) for c in cards[:4]])
    S['s4'] = sprite(img, mods, poses, [[(a % 4, 3), ((a + 1) % 4, 3)] for a in range(12)],
                     [pal32(c) for c in cards[:4]])
    # /s1 0..5 colour layers (shades of the optionColors swatches), /s1 6 ten 32-colour palettes
    S['s1'] = []
    for i, row in enumerate(OPTION_VALUES):
        pals = [[0xFF000000 | shade(c, 1 - 0.12 * j) for j in range(LAYER_COLOURS[i])] for c in row]
        S['s1'].append(sprite((0, 0, 0, b''), [], [], [], pals))
    S['s1'].append(sprite((0, 0, 0, b''), [], [], [], [pal32(c) for c in cards]))
    return S


def shade(c, f):
    return sum(min(255, int(((c >> s) & 255) * f)) << s for s in (16, 8, 0))


# ---------------------------------------------------------------- sounds and the /ne picture
def vlq(n):
    b = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        b.insert(0, (n & 0x7F) | 0x80)
    return bytes(b)


def midi(notes, prog=0, tick=96):
    t = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00' + u8(0xC0, prog)
    for n in notes:
        t += b'\x00' + u8(0x90, n, 100) + vlq(tick) + u8(0x80, n, 0)
    t += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t


AMR = b'#!AMR\n' + (u8(0x3C) + bytes(31)) * 5    # five 12.2 kbit/s frames of silence


def png(w, h, rgb):
    def chunk(k, d):
        return struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    raw = (b'\x00' + bytes(rgb) * w) * h
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


# ---------------------------------------------------------------- tables (resources.md section 3)
# events 0..13: court, games idx, sets idx, singles rounds, doubles rounds, /st sprite, palette
EVENTS = [(0, 1, 0, 3, 2, 0, 0), (2, 1, 0, 3, 2, 1, 0), (1, 1, 0, 3, 2, 2, 0), (0, 2, 0, 3, 2, 3, 0),
          (1, 2, 0, 3, 2, 4, 0), (0, 2, 0, 3, 2, 0, 1), (2, 2, 0, 3, 2, 1, 1), (0, 2, 0, 3, 2, 2, 1),
          (1, 3, 1, 6, 4, 3, 1), (0, 3, 1, 6, 4, 4, 1), (1, 3, 1, 6, 4, 0, 2), (2, 3, 1, 6, 4, 1, 2),
          (0, 3, 1, 6, 4, 2, 2), (0, 0, 0, 1, 1, 3, 2)]
WORST = [150, 150, 150, 140, 120, 100, 100, 80, 60, 40, 40, 30, 16]
TIER = [0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2]
ICONS = [8, 8, 8, 8, 9, 9, 9, 9, 9, 10, 10, 10, 10, 11]
KEYBOARD = ['ABCDEFGHIJ', 'KLMNOPQRST', 'UVWXYZ-.+!', '0123456789', '?#@      b']
OPTION_VALUES = [[0xFFE0BD, 0xF1C27D, 0xC68642, 0x8D5524],                     # 0 skin
                 [0x2B1B0E, 0x6A4E23, 0xD8B25A, 0xA0522D, 0x808080],           # 1 hair
                 [0xFFFFFF, 0xE53935, 0x1E88E5, 0x43A047, 0xFDD835, 0x212121],  # 2 shirt
                 [0xFFFFFF, 0xE53935, 0x1E88E5, 0x212121],                     # 3 wristband
                 [0xFFFFFF, 0x212121, 0x1E3A8A, 0x6D4C41, 0xE53935],           # 4 shorts
                 [0xFFFFFF, 0x212121, 0x9E9E9E, 0x1E88E5]]                     # 5 shoes
LAYER_COLOURS = [6, 6, 5, 2, 5, 4]


def calendar():
    majors = {8: 9, 21: 10, 30: 11, 49: 12}
    cal, k = [], 0
    for w in range(52):
        if w in majors:
            row = [majors[w], -1, -1]
        elif w % 4 == 0:
            row, k = [k % 9, (k + 4) % 9, -1], k + 1
        elif w % 4 == 1:
            row = [13, -1, -1]
        elif w % 4 == 2:
            row, k = [k % 9, 13, -1], k + 1
        else:
            row = [-1, -1, -1]
        cal.append(row)
    return cal


SPRITE_1D = [[0, 1], [2, 3, 4, 5], [6, 7, 8, 9], [10, 11, 12, 13, 14], [15, 16, 17], [18, 19, 20],
             [21, 22], [23, 24, 25], [26, 27], [28, 29, 30], [31, 32], [33], [34, 35], [36, 37],
             [38, 39], [40, 41], [42, 43], [44], [45, 46], [47], [48, 49]]   # leads 1624..1844


def table_spec():
    """(lead, width, kind, data): kind 1 = 1-D, 2 = rows, 3 = IDList, 4 = IDTable."""
    cal = calendar()
    T = [(3, 0, 2, [list(e) for e in EVENTS]),
         (118, 0, 1, [5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0]),
         (129, 0, 1, [5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0]),
         (140, 0, 1, [3, 2, 4, 1, 5, 0, 3, 2, 1, 4, 0]),
         (151, 0, 2, [[ord(c) for c in r] for r in KEYBOARD]),
         (194, 0, 1, [0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4]),
         (205, 0, 1, [5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 1]),
         (216, 0, 2, [[6, 5, 4, 4, 5], [6, 4, 3, 5, 3], [4, 4, 4, 6, 4], [3, 5, 5, 3, 6],
                      [5, 5, 4, 4, 4], [4, 6, 3, 3, 5], [3, 4, 6, 4, 4], [5, 3, 4, 5, 3],
                      [3, 4, 4, 3, 5], [4, 3, 3, 4, 4], [2, 2, 2, 2, 2]]),
         (307, 0, 2, [[12 + (r * 3 + c * 5) % 7 for c in range(5)] for r in range(10)]),
         (390, 0, 2, [[r + c for c in range(5)] for r in range(3)]),
         (417, 0, 2, [[6 - r] * 5 for r in range(3)]),
         (444, 0, 1, [0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4]),
         (455, 0, 2, [[1, 3, 3, 0, 2], [3, 1, 1, 3, 1], [2, 2, 2, 2, 1]]),
         (482, 2, 2, OPTION_VALUES),
         (533, 0, 1, ICONS),
         (544, 0, 2, cal), (963, 0, 2, cal),                      # 963: unread second copy
         (1382, 0, 2, [[r, r + 1, r + 2] for r in range(5)]),
         (1425, 0, 2, [[r * 2, r * 2 + 1] for r in range(5)]),
         (1468, 1, 2, [[10, 25, 45, 70, 100, 140, 180], [30, 70, 120, 180, 250, 330, 420],
                       [80, 180, 300, 450, 650, 900, 1200]]),
         (1495, 1, 2, [[e, EVENTS[e][0], WORST[e], EVENTS[e][3], EVENTS[e][4], EVENTS[e][1],
                        EVENTS[e][2], TIER[e]] for e in range(13)]),
         (1602, 0, 1, [20, 30, 45, 60, 80]),
         (1613, 1, 1, [50, 80, 120, 160, 200])]
    T += [(1624 + 11 * i, 0, 1, v) for i, v in enumerate(SPRITE_1D)]
    T += [(1855, 0, 2, [[0, 0], [1, -1], [2, -2], [-1, 1], [-2, 2]])]
    T += [(1898 + 11 * i, 0, 1, v) for i, v in enumerate([[0], [0, 1, 2], [0], [0, 1, 2, 3],
                                                          [0, 1, 2]])]
    T += [(1953, 0, 2, [[-8 - r, -40, 16 + 2 * r, 40] for r in range(10)]),
          (2036, 0, 2, [[-20 - r, -44, 40 + 2 * r, 44] for r in range(10)]),
          (2119, 0, 2, [[10, 30], [12, 34], [8, 26], [14, 40]]),
          (2154, 0, 1, [3, 4, 5, 6]),
          (2165, 0, 4, [[[[a, b, c] for c in range(5)] for b in range(4)] for a in range(3)]),
          (2648, 0, 2, [[0, -2], [0, 2], [-2, 0], [2, 0]]),
          (2683, 0, 2, [[0, -10], [8, -6], [-8, -6]]),
          (2710, 0, 2, [[0, -20], [4, -24], [-4, -24]])]
    T += [(2737 + 11 * i, 0, 1, [i]) for i in range(4)]           # unread
    T += [(2781, 0, 3, [[[a, b, a + b] for b in range(4)] for a in range(4)]),
          (2912, 0, 2, [[0, 0], [10, 20], [20, 40], [30, 60], [40, 80]]),
          (2955, 0, 1, [0]), (2966, 0, 1, [1]),                   # unread
          (2977, 0, 1, [1, 2, 3, 4])]
    return T


def build_tables():
    raw, pool, used = bytearray(2985), bytearray(), set()

    def mark(a, n):
        assert not used & set(range(a, a + n)) and a + n <= len(raw), 'table overlap at %d' % a
        used.update(range(a, a + n))

    for lead, width, kind, data in table_spec():
        mark(lead - 3, 3)
        raw[lead - 3] = width
        if kind == 1:
            recs = [((0, 0, 0), data)]
        elif kind == 2:
            recs = [((r, 0, 0), v) for r, v in enumerate(data)]
        elif kind == 3:
            recs = [((r, a, 0), v) for a, rows in enumerate(data) for r, v in enumerate(rows)]
        else:
            recs = [((r, b, a), v) for a, l in enumerate(data) for b, rows in enumerate(l)
                    for r, v in enumerate(rows)]
        p = lead
        for (k0, k1, k2), vals in recs:
            assert len(vals) <= 127 and len(pool) <= 32767
            mark(p, 8)
            raw[p:p + 8] = u8(0x7F, k0, k1, k2, 0, len(vals)) + u16(len(pool))
            pool += b''.join(struct.pack(('<b', '<h', '<i')[width], v) for v in vals)
            p += 8
    return bytes(pool), bytes(raw)


# Python port of GameCanvas's readers (Java int semantics)
class Reader:
    def __init__(self, pool, raw):
        self.m, self.r = pool, raw

    def rint(self, b, o): return struct.unpack_from('<I', b, o)[0]
    def rshort(self, b, o): return struct.unpack_from('<h', b, o)[0]
    def sb(self, v): return v - 256 if v > 127 else v

    def walk(self, i, j, want_last):
        r = self.r
        l = (self.rint(r, i + 1) >> (j * 8)) << (j * 8) & 0xFFFFFFFF
        b0, k, last = r[i], 0, 0
        while i < len(r):
            if b0 != r[i + k * 8]:          # IndexError here = the Java walk overruns
                break
            k1 = self.rint(r, 1 + i + k * 8)
            if ((k1 >> (j * 8)) << (j * 8)) & 0xFFFFFFFF != l:
                break
            last = (k1 >> ((j - 1) * 8)) & 0xFF
            k += 1
        return last + 1 if want_last else k

    def ids(self, i, j):
        n, l, w = self.sb(self.r[i + 5]), self.rshort(self.r, i + 6), self.r[j]
        assert n >= 0 and l >= 0
        f = {0: lambda q: self.sb(self.m[l + q]), 1: lambda q: self.rshort(self.m, l + 2 * q),
             2: lambda q: struct.unpack_from('<i', self.m, l + 4 * q)[0]}.get(w, lambda q: 0)
        return [f(q) for q in range(n)]

    def item_list(self, i, j):
        return [self.ids(i + 8 * q, j) for q in range(self.walk(i, 1, True))]

    def id_list(self, i, j):
        out, l = [], 0
        for _ in range(self.walk(i, 2, True)):
            out.append(self.item_list(i + 8 * l, j))
            l += self.walk(i + 8 * l, 1, False)
        return out

    def id_table(self, i, j):
        out, l = [], 0
        for _ in range(self.walk(i, 3, True)):
            out.append(self.id_list(i + 8 * l, j))
            l += self.walk(i + 8 * l, 2, False)
        return out


# ---------------------------------------------------------------- PicFont (/pf, big-endian)
def picfont(uf, chars):
    out = struct.pack('>ii', 16, len(chars)) + b''.join(struct.pack('>H', ord(c)) for c in chars)
    for c in chars:
        w, rows = glyph(uf, c)
        pad = (16 - w) // 2
        for row in rows:
            out += struct.pack('>H', sum(1 << (x + pad) for x in range(w) if row[x]))
    return out


# ---------------------------------------------------------------- read-back checks
def unpack(data):
    n = struct.unpack_from('<H', data)[0]
    offs = struct.unpack_from('<%dI' % n, data, 2)
    base = 2 + 4 * n
    assert offs[0] == 0 and list(offs) == sorted(offs) and base + offs[-1] == len(data)
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(n - 1)]


def parse_sprite(b):
    o = [0]

    def rd(f):
        v = struct.unpack_from('<' + f, b, o[0])
        o[0] += struct.calcsize('<' + f)
        return v if len(v) > 1 else v[0]
    w, h, enc = rd('HHB')
    assert enc in (0, 1, 2) and (enc != 0 or w == h == 0)
    if enc == 1:
        o[0] += w * h
    mods = [rd('HHHH') for _ in range(rd('H'))]
    frames = [[rd('Hhh') for _ in range(rd('B'))] for _ in range(rd('H'))]
    anims = [[rd('HB') for _ in range(rd('B'))] for _ in range(rd('H'))]
    npal, nc = rd('B'), rd('H')
    pals = [[rd('I') for _ in range(nc)] for _ in range(npal)]
    cmap = []
    nch = rd('H')
    if nch:
        font = rd('BbbBBB')
        cmap = [rd('HH') for _ in range(nch)]
        assert cmap == sorted(cmap) and font[2] == 0 and font[3] == 7
    assert o[0] == len(b), 'trailing bytes in sprite'
    assert all(m < len(mods) for f in frames for m, _, _ in f)
    assert all(f < len(frames) for a in anims for f, _ in a)
    assert all(fr < len(frames) for _, fr in cmap)
    if enc:
        assert all(x + mw <= w and y + mh <= h for x, y, mw, mh in mods)
    bbox = []
    for f in frames:
        if not f:
            bbox.append((0, 0, 0, 0))
            continue
        xs = [dx for m, dx, dy in f] + [dx + mods[m][2] for m, dx, dy in f]
        ys = [dy for m, dx, dy in f] + [dy + mods[m][3] for m, dx, dy in f]
        bbox.append((min(xs), min(ys), max(xs) - min(xs), max(ys) - min(ys)))
    return dict(w=w, h=h, enc=enc, mods=mods, frames=frames, anims=anims, pals=pals,
                cmap=cmap, bbox=bbox)


def text_width(s):
    return max(sum(8 if ord(c) < 128 else 16 for c in line) for line in s.split('\n'))


def verify(files, t0, t1, pool, raw):
    def need(cond, msg):
        if not cond:
            raise AssertionError(msg)
    P = {k: unpack(v) for k, v in files.items() if k in
         ('it', 'd2', 'd3', 'st', 's1', 's3', 's4', 'm0')}
    for k, n in dict(it=5, d2=17, d3=2, st=6, s3=2, s4=2, s1=8, m0=7).items():
        need(len(P[k]) + 1 >= n, 'pack /%s has too few offsets' % k)
    # texts: the zero-length offsets entries make setTextData scan for 0 bytes
    for chunk, offs, want, n in ((P['d2'][2], P['d2'][3], t0, 95), (P['d2'][0], P['d2'][1], t1, 203)):
        need(len(offs) == 0, 'offsets entry must be empty')
        ends = [i + 1 for i, c in enumerate(chunk) if c == 0]
        got = [chunk[(ends[i - 1] if i else 0):ends[i] - 1].decode('utf-8') for i in range(len(ends))]
        need(got == want and len(got) >= n and all(got), 'text file mismatch')
    for i in (72,):
        need(text_width(t0[i]) <= 137, 'text 0:%d too wide' % i)
    for i in (78, 79):
        need(text_width(t0[i]) <= 214, 'text 0:%d too wide' % i)
    need(text_width(t1[192]) <= 240 and t1[192].count('\n') >= 5, 'credits')
    need(all(text_width(t1[i]) <= 36 for i in range(41, 52)), 'nationality too wide')
    need(all(text_width(t1[i]) <= 95 for i in list(range(65, 76)) + [116, 117, 118]), 'blurb')
    need(text_width(t1[107]) <= 41 and len(t1[63]) <= 6 and t1[63].isascii(), 'short texts')
    # tables, read back with the ported GameCanvas readers
    need(len(raw) == 2985 and P['it'][2] == pool and P['it'][3] == raw, 'table entries')
    R = Reader(pool, raw)
    for lead, width, kind, data in table_spec():
        got = [R.ids, R.item_list, R.id_list, R.id_table][kind - 1](lead, lead - 3)
        need(got == data, 'table @%d reads back wrong' % lead)
    ev = R.item_list(3, 0)
    need(len(ev) == 14 and all(len(r) >= 7 and r[0] in (0, 1, 2) and 0 <= r[1] <= 4 and
                               r[2] in (0, 1) and 1 <= r[3] <= 7 and r[4] >= 1 and
                               0 <= r[5] <= 4 for r in ev), 'event table')
    cal = R.item_list(544, 541)
    need(len(cal) == 52 and all(len(r) == 3 and sum(v >= 0 for v in r) <= 2 and
                                all(-1 <= v <= 13 for v in r) for r in cal), 'calendar')
    trap = R.item_list(1495, 1492)
    need(len(trap) == 13 and all(1 <= r[2] <= 150 and 0 <= r[7] <= 2 for r in trap), 'eventRules')
    need(all(len(r) >= max(e[3] for e in ev) for r in R.item_list(1468, 1465)), 'prizePoints')
    kb = R.item_list(151, 148)
    need(len(kb) == 5 and len({len(r) for r in kb}) == 1 and all(any(c != 32 for c in r)
                                                                  for r in kb), 'keyboard')
    need(all(v >= 50 for v in R.ids(1613, 1610)) and len(R.ids(1602, 1599)) >= 5, 'rewards')
    need(len(R.item_list(216, 213)) == 11 and len(R.item_list(307, 304)) == 10, 'cards')
    icons = R.ids(533, 530)
    need(len(icons) >= 14, 'eventIcons')
    # sprites
    d2 = P['d2']
    sp = lambda b: parse_sprite(b)
    strip = d2[5]
    sw, sh, senc = struct.unpack_from('<HHB', strip)
    need(senc == 1 and len(strip) == 5 + sw * sh and sh == G, 'font strip')
    for e in (6, 7, 8, 9):
        f = sp(d2[e])
        need(f['enc'] == 0 and len(f['pals']) >= 2 and len(f['cmap']) == 95, 'font %d' % e)
        need(all(x + w <= sw and y + h <= sh for x, y, w, h in f['mods']), 'font modules')
        cell = 10 if e == 7 else G
        need(all(b[3] == cell for b in f['bbox']), 'font cell height')
    need(struct.unpack_from('<HHB', d2[10])[2] == 1, 'ball image')
    for e in (11, 12):
        need(sp(d2[e])['enc'] == 0, 'ball sprite')
    it0 = sp(P['it'][0])
    need(len(it0['anims']) >= 1 and len(it0['anims'][0]) > 1 and len(it0['frames']) >= 2, '/it 0')
    sp(P['it'][1])
    bg = sp(d2[4])
    need(bg['bbox'][0] == (0, 0, 240, 320) and len(bg['pals']) >= 2 and
         bg['pals'][0][1] != bg['pals'][1][1], 'background')
    ia = sp(d2[13])
    need(all(len(ia['anims']) > a and ia['anims'][a] for a in [0, 4, 5, 6, 7] + icons), 'icons')
    bf = sp(d2[14])
    need(len(bf['anims']) >= 34 and len(bf['anims'][32]) >= 2 and len(bf['anims'][33]) >= 2 and
         len(bf['pals']) >= 2, 'bigFont')
    ui = sp(d2[15])
    need(ui['bbox'][86][2:] == (30, 24) and ui['bbox'][89][2:] == (30, 24) and
         len(ui['anims'][0]) == 2 and ui['bbox'][ui['anims'][4][0][0]][1] < 0, 'UI skin')
    ct = sp(P['d3'][0])
    need(len(ct['pals']) >= 3 and ct['bbox'][9][2] <= 125 and ct['bbox'][9][3] <= 65, 'court')
    for e in range(5):
        t = sp(P['st'][e])
        need(len(t['pals']) > max(r[6] for r in ev) and t['bbox'][0][1] + t['bbox'][0][3] == 0,
             'trophy')
    for k, an in (('s3', [0, 1, 2, 3]), ('s4', [4, 5, 10, 11])):
        c = sp(P[k][0])
        need(len(c['pals']) >= 4 and len(c['pals'][0]) >= 32 and all(c['anims'][a] for a in an)
             and all(-16 <= x and x + w <= 17 and -44 <= y and y + h <= 4
                     for x, y, w, h in c['bbox']), k)
    opt = R.item_list(482, 479)
    for i in range(6):
        s = sp(P['s1'][i])
        need(len(s['pals']) >= len(opt[i]) and len(s['pals'][0]) >= LAYER_COLOURS[i], 's1 %d' % i)
    s6 = sp(P['s1'][6])
    need(len(s6['pals']) >= 10 and len(s6['pals'][0]) >= 32, 's1 6')
    # PicFont: every non-ASCII char of the texts and literals, found by PicFont.indexOf
    pf = files['pf']
    gs, n = struct.unpack_from('>ii', pf)
    chars = [chr(c) for c in struct.unpack_from('>%dH' % n, pf, 8)]
    need(gs == 16 and len(pf) == 8 + 2 * n + 2 * gs * n, 'PicFont size')
    needed = {c for s in t0 + t1 + [LITERALS] for c in s if ord(c) > 0x7E}
    idx = lambda c: (lambda i: i * gs if i > 0 else i)(chars.index(c) if c in chars else -1)
    need(all(idx(c) >= 0 for c in needed) and idx(chars[0]) == 0, 'PicFont chars')
    # sounds and picture
    for b in P['m0'][3:6] + [files['ns']]:
        need(b[:4] == b'MThd' and b[14:18] == b'MTrk' and
             struct.unpack_from('>I', b, 18)[0] == len(b) - 22 and b.endswith(b'\xff\x2f\x00'),
             'MIDI')
    for b in P['m0'][:3]:
        need(b.startswith(b'#!AMR\n') and (len(b) - 6) % 32 == 0, 'AMR')
    ne = files['ne']
    need(ne[:8] == b'\x89PNG\r\n\x1a\n' and struct.unpack_from('>II', ne, 16) == (240, 320), 'PNG')
    o = 8
    while o < len(ne):
        ln = struct.unpack_from('>I', ne, o)[0]
        need(zlib.crc32(ne[o + 4:o + 8 + ln]) == struct.unpack_from('>I', ne, o + 8 + ln)[0],
             'PNG crc')
        o += 12 + ln


def main():
    uf = load_unifont()
    t0, t1 = parse_texts(TEXT0, 95), parse_texts(TEXT1, 203)
    S = make_sprites(uf)
    pool, raw = build_tables()
    chunk = lambda t: b''.join(s.encode('utf-8') + b'\0' for s in t)
    files = {
        'it': pack([S['it0'], S['it1'], pool, raw]),
        'd2': pack([chunk(t1), b'', chunk(t0), b'', S['bg'], S['strip'], S['font'], S['font7'],
                    S['font'], S['font'], S['ballimg'], S['ball'], S['ball'], S['icons'],
                    S['big'], S['ui']]),
        'd3': pack([S['court']]),
        'st': pack(S['st']),
        's3': pack([S['s3']]),
        's4': pack([S['s4']]),
        's1': pack(S['s1']),
        'm0': pack([AMR, AMR, AMR, midi([72, 76, 79], 0, 48), midi([60, 67], 0, 48),
                    midi([60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 60], 0, 96)]),
        'ns': midi([67, 72, 76, 79, 76, 79, 84], 56, 120),
        'ne': png(240, 320, (0x1C, 0x2E, 0x4A)),
        'pf': picfont(uf, sorted({c for s in t0 + t1 + [LITERALS] for c in s if ord(c) > 0x7E})),
    }
    os.makedirs(OUT, exist_ok=True)
    for k, v in files.items():
        with open(os.path.join(OUT, k), 'wb') as f:
            f.write(v)
    back = {k: open(os.path.join(OUT, k), 'rb').read() for k in files}
    try:
        verify(back, t0, t1, pool, raw)
    except Exception as e:
        print('VERIFY FAILED: %r' % e)
        return 1
    for k in sorted(back):
        print('%-3s %7d bytes' % (k, len(back[k])))
    return 0


if __name__ == '__main__':
    sys.exit(main())
