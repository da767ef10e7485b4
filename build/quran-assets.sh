#!/bin/sh
# Placeholder: the Quran-assets helper replaces this script.
