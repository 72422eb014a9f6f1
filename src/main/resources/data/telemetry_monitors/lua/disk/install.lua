-- CC<->OC bridge installer: copies the bridge daemon onto this computer and makes it run at startup.
local dir = fs.getDir(shell.getRunningProgram())
local source = fs.combine(dir, "bridge_daemon.lua")
if not fs.exists(source) then error("bridge_daemon.lua not found next to the installer (" .. source .. ")", 0) end

if fs.exists("bridge_daemon.lua") then fs.delete("bridge_daemon.lua") end
fs.copy(source, "bridge_daemon.lua")
print("Copied " .. source .. " to bridge_daemon.lua")

if fs.exists("startup.lua") then print("Replacing existing startup.lua") end
local f = fs.open("startup.lua", "w")
f.write('shell.run("bridge_daemon")\n')
f.close()
print("Wrote startup.lua (runs bridge_daemon)")
print("Reboot, or run bridge_daemon, to start the bridge.")
