#!/usr/bin/env python3
"""Copies an AAR's res folder, rewritten so that Debian's aapt v1 (framework API 29) compiles it.

Usage: rewrite-res.py SRC_RES DEST_RES
"""
import os
import re
import shutil
import sys

MAX_API = 29


def qualifier_api(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


MACROS = {}


def inline_macros(text):
    # macros are aapt2 only: their values are inlined, their declarations dropped
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    return re.sub(r'@macro/([\w.]+)', lambda m: MACROS[m.group(1)], text)


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*?(/?)>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def rewrite(text, values):
    text = inline_macros(text)
    if values:
        text = rewrite_values(text)
    else:
        text = re.sub(r'"@id/', '"@+id/', text)
    # android:lStar is newer than API 29: a local attr keeps R.styleable.ColorStateListItem_android_lStar
    text = text.replace('<attr name="android:lStar"', '<attr name="android_lStar" format="float"')
    text = text.replace('android:lStar=', 'app:android_lStar=')
    text = text.replace('?android:attr/lStar', '?attr/android_lStar')
    if 'app:android_lStar=' in text and 'xmlns:app=' not in text:
        text = re.sub(r'(<selector\b)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
    return text


def main(src, dest):
    os.makedirs(dest, exist_ok=True)
    for folder in os.listdir(src):
        if folder.startswith('values'):
            for name in os.listdir(os.path.join(src, folder)):
                with open(os.path.join(src, folder, name), encoding='utf-8') as f:
                    MACROS.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for folder in sorted(os.listdir(src)):
        if qualifier_api(folder) > MAX_API:
            continue
        values = folder.startswith('values')
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s = os.path.join(src, folder, name)
            d = os.path.join(dest, folder, name)
            if name.endswith('.xml'):
                with open(s, encoding='utf-8') as f:
                    text = f.read()
                with open(d, 'w', encoding='utf-8') as f:
                    f.write(rewrite(text, values))
            else:
                shutil.copy(s, d)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
