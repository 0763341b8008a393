window.visualNativeShell = { webVersion: 1209 };
