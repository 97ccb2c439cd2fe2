#!/bin/sh
# placeholder until the stand-in server lands
exit 0
