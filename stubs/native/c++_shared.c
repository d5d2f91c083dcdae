/*
 * Stand-in for libc++_shared.so, the Android NDK's shared C++ runtime that the app's native
 * libraries were linked against. The stand-in libraries are plain C built by gcc and need no C++
 * runtime, so this library is empty: it exists so that System.loadLibrary("c++_shared") succeeds.
 */
